/*
 * Holds the intent extra keys that the scanner activity reads, the result keys it writes, and the
 * code type values. QR_CODE and CRONTO_CODE are bit flags, so 3 requests both kinds of code.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner

public object QRCodeScannerSDKConstants {

    /**
     * Version of the SDK.
     */
    @JvmField
    public val VERSION: String = "5.1.0"

    /**
     * Read by the scanner activity in onResume.
     */
    public const val EXTRA_VIBRATE: String = "extra_vibrate"
    public const val EXTRA_CODE_TYPE: String = "extra_code_type"
    public const val EXTRA_SCANNER_OVERLAY: String = "extra_scanner_overlay"
    public const val EXTRA_SCANNER_OVERLAY_COLOR: String = "extra_scanner_overlay_color"

    /**
     * QR code type value.
     */
    public const val QR_CODE = 1

    /**
     * Cronto Code type value.
     */
    public const val CRONTO_CODE = 2

    /**
     * Extra keys that the activity puts into its result intent.
     */
    public const val OUTPUT_RESULT: String = "output_result"
    public const val OUTPUT_EXCEPTION: String = "output_exception"
    public const val OUTPUT_CODE_TYPE: String = "output_code_type"

    /**
     * Result code that the activity sets whenever it reports an exception.
     */
    @JvmField
    public val RESULT_ERROR: Int = 2
}
