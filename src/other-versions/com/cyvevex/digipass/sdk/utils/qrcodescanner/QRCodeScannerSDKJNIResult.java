package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Used to hold the result of the first part of the Cronto decoding.
 */
public class QRCodeScannerSDKJNIResult
{
	/**
	 * Selects the length header layout in extractPayload: 25 means a one-byte length, anything
	 * else a two-byte length.
	 */
	private int codePoints;
	private byte[] processedCrontoImage;

	/**
	 * Returns an {@code int} representing the number of code points.
	 *
	 * @return The number of code points.
	 */
	public int getCodePoints ()
	{
		return this.codePoints;
	}

	/**
	 * Sets the number of code points.
	 *
	 * @param codePoints The number of code points.
	 */
	public void setCodePoints ( final int codePoints )
	{
		this.codePoints = codePoints;
	}

	/**
	 * Returns a {@code byte[]} array representing the processed image.
	 *
	 * @return The processed image represented as a {@code byte[]} array.
	 */
	public byte[] getProcessedCrontoImage ()
	{
		// Returns the stored array itself. This array is the input to AES-CTR decryption in
		// DecodeCrontoImage.
		return this.processedCrontoImage;
	}

	/**
	 * Sets the processed image.
	 *
	 * @param processedCrontoImage The processed image.
	 */
	public void setProcessedCrontoImage ( final byte[] processedCrontoImage )
	{
		this.processedCrontoImage = processedCrontoImage;
	}
}
