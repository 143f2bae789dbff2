package com.cyvevex.digipass.sdk.utils.qrcodescanner

/**
 * QR Code Scanner SDK JNI result
 */
internal class QRCodeScannerSDKJNIResult {
    /**
     * Fields stay 0 and null until they are assigned.
     */
    var codePoints: Int = 0

    var processedCrontoImage: ByteArray? = null
}
