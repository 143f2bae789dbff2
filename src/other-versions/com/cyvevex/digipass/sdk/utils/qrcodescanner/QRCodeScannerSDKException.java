package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Custom exception to help debugging.
 */
public class QRCodeScannerSDKException extends Exception
{
	/**
	 * Fixed at construction; the cause may be null.
	 */
	private final int errorCode;

	/**
	 * Creates an exception with the given error code.
	 *
	 * @param errorCode Error code of the {@code QRCodeScannerSDKException}.
	 */
	public QRCodeScannerSDKException ( final int errorCode )
	{
		this ( errorCode, null );
	}

	/**
	 * Creates an exception with the given error code and cause.
	 *
	 * @param errorCode Error code of the {@code QRCodeScannerSDKException}.
	 * @param throwable Inner exception.
	 */
	public QRCodeScannerSDKException ( final int errorCode, final Throwable throwable )
	{
		// With no explicit message, getMessage returns the cause's toString, or null when there is
		// no cause.
		super ( throwable );
		this.errorCode = errorCode;
	}

	/**
	 * Returns an {@code int} representing the error code.
	 *
	 * @return An {@code int} representing the error code
	 */
	public int getErrorCode ()
	{
		return this.errorCode;
	}
}
