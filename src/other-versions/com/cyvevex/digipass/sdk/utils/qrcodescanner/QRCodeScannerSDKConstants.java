package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Interface used to gather common definitions between parties.
 */
public interface QRCodeScannerSDKConstants
{
	/**
	 * The version of the SDK.
	 */
	String VERSION = "4.31.0";

	/**
	 * The intent extra key used to determine if device should vibrate on scan or not.
	 */
	String EXTRA_VIBRATE = "extra_vibrate";

	/**
	 * The intent extra key used to pass the code type expected to the built-in QR code scanner {@code Activity}.
	 */
	String EXTRA_CODE_TYPE = "extra_code_type";

	/**
	 * The intent extra key used to determine if device should show the overlay or not.
	 */
	String EXTRA_SCANNER_OVERLAY = "extra_scanner_overlay";

	/**
	 * The intent extra key used to determine the color of the overlay.
	 */
	String EXTRA_SCANNER_OVERLAY_COLOR = "extra_scanner_overlay_color";

	/**
	 * The QR code type that can be processed by the library.
	 */
	int QR_CODE = 1;

	/**
	 * The Cronto code type that can be processed by the library.
	 */
	int CRONTO_CODE = 2;

	/**
	 * The intent extra key used to retrieve the result after a call to the built-in QR code scanner {@code Activity}.
	 */
	String OUTPUT_RESULT = "output_result";

	/**
	 * The intent extra key used to retrieve the exception thrown during the scan.
	 */
	String OUTPUT_EXCEPTION = "output_exception";

	/**
	 * The intent extra key used to retrieve the type code scanned after a call to the built-in QR code scanner {@code Activity}.
	 */
	String OUTPUT_CODE_TYPE = "output_code_type";

	/**
	 * The result code for any error occurring during the scan.
	 */
	int RESULT_ERROR = 2;

}
