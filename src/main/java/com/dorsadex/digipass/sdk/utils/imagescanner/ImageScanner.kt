/*
 * Defines the scanner contract shared by the QR, Cronto and default scanners, along with their
 * result type. Callers get an instance from the factory by code type and then decode either a
 * camera frame or a bitmap. A DecodingResult with null data means nothing was decoded.
 */
package com.dorsadex.digipass.sdk.utils.imagescanner

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKJNIWrapper
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.CrontoImageScanner
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.DefaultImageScanner
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.QRImageScanner

internal interface ImageScanner {

    fun scanImage(image: ImageProxy): DecodingResult

    fun scanBitmap(bitmap: Bitmap): DecodingResult

    enum class CodeType {
        QR,
        CRONTO,
        UNKNOWN,
    }

    /**
     * The format is UNKNOWN and the data is null when nothing was read.
     */
    data class DecodingResult(
        val scannedImageFormat: CodeType,
        val scannedImageData: String?,
    ) {
        override fun toString(): String =
            "ImageScannerSDKDecodingResultData(scannedImageFormat=$scannedImageFormat, scannedImageData=$scannedImageData)"
    }

    companion object ScannerFactory {
        fun createScanner(codeType: CodeType): ImageScanner {
            // Loads the native library on every call. If the library is missing, this throws
            // UnsatisfiedLinkError before any scanner is built.
            System.loadLibrary(QRCodeScannerSDKJNIWrapper.NATIVE_LIBRARY_NAME)

            return when (codeType) {
                CodeType.QR -> QRImageScanner()
                CodeType.CRONTO -> CrontoImageScanner()
                // UNKNOWN maps to the default scanner, so every enum value yields a scanner.
                CodeType.UNKNOWN -> DefaultImageScanner()
            }
        }
    }
}
