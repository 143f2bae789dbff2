package com.cyvevex.digipass.sdk.utils.qrcodescanner

/**
 * All codes are negative and in the -4500 range. They reach callers only through
 * QRCodeScannerSDKException.errorCode.
 */
public object QRCodeScannerSDKErrorCodes {

    /** -4500: An internal error has occurred. */
    public const val INTERNAL_ERROR = -4500

    /** -4502: Camera not available. */
    public const val CAMERA_NOT_AVAILABLE = -4502

    /** -4503: Permission Denied. */
    public const val PERMISSION_DENIED = -4503

    /** -4504: Native libraries have not been loaded. */
    public const val NATIVE_LIBRARY_NOT_LOADED = -4504

    /** -4505: Invalid Image. */
    public const val INVALID_IMAGE = -4505

    /** -4507: Invalid Code Type. */
    public const val INVALID_CODE_TYPE = -4507

    /** -4508: Invalid Image Format. */
    public const val INVALID_IMAGE_FORMAT = -4508

    /** -4509: This device's architecture is not supported. */
    public const val DEVICE_ARCHITECTURE_UNSUPPORTED = -4509
}
