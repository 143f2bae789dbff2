package com.cyvevex.digipass.sdk.utils.qrcodescanner

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.dorsadex.digipass.sdk.utils.imagescanner.ImageScanner
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKConstants.CRONTO_CODE
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKConstants.QR_CODE
import kotlin.Throws
import kotlin.jvm.JvmStatic

public class QRCodeScannerSDK {

    /**
     * Result of QR/Cronto code scanner SDK.
     *
     * @property scannedImageData The content of the scanned QR/Cronto code.
     * @property scannedImageFormat The format of the scanned image (1 for QR code, 2 for Cronto code).
     */
    public class QRCodeScannerSDKDecodingResultData(val scannedImageData: String?, val scannedImageFormat: Int)

    public companion object {

        /**
         * Decodes the QR Code or Cronto Code inside the given image.
         *
         * @param image The image to decode.
         * @param codeType The type of the code to scan. Values can be [QR_CODE] to scan for QR Code only, or
         *   [CRONTO_CODE] to scan for Cronto Code only. The helper value [QR_CODE] + [CRONTO_CODE] can be used to scan
         *   for all supported types.
         *
         * @return The result of the QR/Cronto code scanner SDK.
         *
         * @throws QRCodeScannerSDKException If it fails to scan the data, the exception's
         *   [QRCodeScannerSDKException.errorCode] may be one of the following:
         * - [QRCodeScannerSDKErrorCodes.INVALID_CODE_TYPE]
         * - [QRCodeScannerSDKErrorCodes.INVALID_IMAGE]
         * - [QRCodeScannerSDKErrorCodes.DEVICE_ARCHITECTURE_UNSUPPORTED]
         */
        @JvmStatic
        @Throws(QRCodeScannerSDKException::class)
        public fun decodeImage(image: ImageProxy?, codeType: Int): QRCodeScannerSDKDecodingResultData {
            // codeType is a bit set: 1 is QR only, 2 is Cronto only, 3 is both. Anything outside
            // 1..3 is rejected before the image is checked, so a bad type wins over a null image.
            if (codeType < QR_CODE || codeType > (QR_CODE + CRONTO_CODE)) {
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_CODE_TYPE)
            }

            if (image == null) {
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE)
            }

            return try {
                var decodingResult = ImageScanner.DecodingResult(
                    scannedImageFormat = ImageScanner.CodeType.UNKNOWN,
                    scannedImageData = null,
                )

                // Cronto is tried first. With codeType 3, a Cronto hit skips the QR scan entirely.
                if (codeType and CRONTO_CODE == CRONTO_CODE) {
                    decodingResult = ImageScanner.ScannerFactory.createScanner(ImageScanner.CodeType.CRONTO).scanImage(image)
                }
                // Null data means no Cronto scan ran or it found nothing, so QR gets its turn. The
                // placeholder above starts with null data for this reason.
                if (decodingResult.scannedImageData == null && (codeType and QR_CODE) == QR_CODE) {
                    decodingResult = ImageScanner.ScannerFactory.createScanner(ImageScanner.CodeType.QR).scanImage(image)
                }

                // The format comes from whichever scanner ran last. If nothing decoded, the data
                // is null and no exception is thrown.
                QRCodeScannerSDKDecodingResultData(
                    scannedImageData = decodingResult.scannedImageData,
                    scannedImageFormat = decodingResult.scannedImageFormat.toCodeTypeValue(),
                )
            } catch (e: QRCodeScannerSDKException) {
                // Rethrown as is so the specific error code is not replaced by INVALID_IMAGE
                // below.
                throw e
            } catch (e: UnsatisfiedLinkError) {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to
                // be reported as an unsupported architecture.
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.DEVICE_ARCHITECTURE_UNSUPPORTED, e)
            } catch (e: Exception) {
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE, e)
            }
        }

        /**
         * Decodes the QR Code or Cronto Code inside the given bitmap.
         *
         * @param bitmap The bitmap to decode.
         * @param codeType The type of the code to scan. Values can be [QR_CODE] to scan for QR Code only, or
         *   [CRONTO_CODE] to scan for Cronto Code only. The helper value [QR_CODE] + [CRONTO_CODE] can be used to scan
         *   for all supported types.
         *
         * @return The result of the QR/Cronto code scanner SDK.
         *
         * @throws QRCodeScannerSDKException If it fails to scan the data, the exception's
         *   [QRCodeScannerSDKException.errorCode] may be one of the following:
         * - [QRCodeScannerSDKErrorCodes.INVALID_CODE_TYPE]
         * - [QRCodeScannerSDKErrorCodes.INVALID_IMAGE]
         */
        @JvmStatic
        @Throws(QRCodeScannerSDKException::class)
        public fun decodeBitmap(bitmap: Bitmap?, codeType: Int): QRCodeScannerSDKDecodingResultData {
            if (codeType < QR_CODE || codeType > (QR_CODE + CRONTO_CODE)) {
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_CODE_TYPE)
            }

            if (bitmap == null) {
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE)
            }

            return try {
                var decodingResult = ImageScanner.DecodingResult(
                    scannedImageFormat = ImageScanner.CodeType.UNKNOWN,
                    scannedImageData = null,
                )

                if (codeType and CRONTO_CODE == CRONTO_CODE) {
                    decodingResult = ImageScanner.ScannerFactory.createScanner(ImageScanner.CodeType.CRONTO).scanBitmap(bitmap)
                }
                if (decodingResult.scannedImageData == null && (codeType and QR_CODE) == QR_CODE) {
                    decodingResult = ImageScanner.ScannerFactory.createScanner(ImageScanner.CodeType.QR).scanBitmap(bitmap)
                }

                QRCodeScannerSDKDecodingResultData(
                    scannedImageData = decodingResult.scannedImageData,
                    scannedImageFormat = decodingResult.scannedImageFormat.toCodeTypeValue(),
                )
            } catch (e: QRCodeScannerSDKException) {
                throw e
            } catch (e: Exception) {
                // Errors such as UnsatisfiedLinkError are not Exceptions, so this catch does not
                // take them and the next one still runs.
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE, e)
            } catch (e: UnsatisfiedLinkError) {
                // Here a native link failure is reported as INVALID_IMAGE, matching the codes
                // documented for this function.
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE, e)
            }
        }

        /**
         * UNKNOWN maps to -1, which lies outside the QR_CODE and CRONTO_CODE values.
         */
        private fun ImageScanner.CodeType.toCodeTypeValue(): Int {
            return when (this) {
                ImageScanner.CodeType.QR -> QR_CODE
                ImageScanner.CodeType.CRONTO -> CRONTO_CODE
                ImageScanner.CodeType.UNKNOWN -> -1
            }
        }
    }
}
