/*
 * Both entry points convert their input to ARGB pixels in row order and share one path to the
 * native call. A null from the native call yields type UNKNOWN with no payload rather than an
 * exception, so finding nothing in a frame is not an error.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKJNIWrapper
import com.dorsadex.digipass.sdk.utils.imagescanner.ImageScanner

/**
 * Decodes Cronto codes: the image goes to the native pre-decoder in colour, and the wrapper
 * decrypts what it reads into the hex payload.
 */
internal class CrontoImageScanner : ImageScanner {

    override fun scanImage(image: ImageProxy): ImageScanner.DecodingResult = scan(image.argbPixels(), image.width, image.height)

    override fun scanBitmap(bitmap: Bitmap): ImageScanner.DecodingResult = scan(bitmap.argbPixels(), bitmap.width, bitmap.height)

    private fun scan(pixels: IntArray, width: Int, height: Int): ImageScanner.DecodingResult {
        // rgbaBytes gives four bytes per pixel, so the array is four times the pixel count.
        val payload = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(pixels.rgbaBytes(), width, height)
            ?: return ImageScanner.DecodingResult(ImageScanner.CodeType.UNKNOWN, null)

        return ImageScanner.DecodingResult(ImageScanner.CodeType.CRONTO, payload)
    }
}
