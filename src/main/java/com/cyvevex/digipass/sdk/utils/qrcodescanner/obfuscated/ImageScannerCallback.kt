/*
 * Public, unlike the other scanner types here, so code outside the module can implement it.
 * CameraScannerView posts every call to the main looper and drops the calls once it is stopped.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

/**
 * Receives what a camera scanner view found, on the main thread: a decoded code, or the error
 * that ended the scan.
 */
public interface ImageScannerCallback {

    /**
     * @param result the content of the code
     * @param codeType its format: 1 for a QR code, 2 for a Cronto code
     */
    public fun onScannedImage(result: String?, codeType: Int)

    public fun onExceptionThrown(e: Throwable)
}
