package com.cyvevex.digipass.sdk.utils.qrcodescanner

/**
 * QR Code Scanner SDK exception.
 *
 * @constructor Initializes a new SDK exception using error code and `Throwable` object.
 *
 * @param errorCode The error code corresponding to the exception. Please refer to the [QRCodeScannerSDKErrorCodes]
 *   object to see a list of error codes.
 * @param cause The `Throwable` object corresponding to the exception.
 */
public class QRCodeScannerSDKException @JvmOverloads public constructor(public val errorCode: Int, cause: Throwable? = null): Exception(cause) {
    /**
     * This exception carries no message; its errorCode holds the meaning. The activity returns
     * instances as Serializable Intent extras.
     */
    public companion object
}
