package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides a way to call native code through JNI.
 */
public class QRCodeScannerSDKJNIWrapper
{
	/**
	 * Private constructor so no instances can be created.
	 */
	private QRCodeScannerSDKJNIWrapper ()
	{
	}

	/**
	 * Decodes a QRImage provided as input.
	 *
	 * @param data   The {@code byte[]} array representing the data to decode.
	 * @param width  The width of the image.
	 * @param height The height of the image.
	 * @return The result of the decoding as a {@code byte[]} array.
	 */
	public native static byte[] DecodeQRImage ( byte[] data, int width, int height );

	/**
	 * Runs the first part of the decoding of a CrontoImage provided as input.
	 *
	 * @param data   The {@code byte[]} array representing the data to decode.
	 * @param width  The width of the image.
	 * @param height The height of the image.
	 * @return The intermediate result as a {@code QRCodeScannerSDKJNIResult}.
	 */
	public native static QRCodeScannerSDKJNIResult PredecodeCrontoImage ( byte[] data, int width, int height );

	/**
	 * Decodes a CrontoImage provided as input.
	 *
	 * @param data   The {@code byte[]} array representing the data to decode.
	 * @param width  The width of the image.
	 * @param height The height of the image.
	 * @return The result of the decoding as a {@code String}.
	 * @throws NoSuchPaddingException             Thrown by {@code Cipher} when dealing with decryption.
	 * @throws InvalidAlgorithmParameterException Thrown by {@code Cipher} when dealing with decryption.
	 * @throws NoSuchAlgorithmException           Thrown by {@code Cipher} when dealing with decryption.
	 * @throws IllegalBlockSizeException          Thrown by {@code Cipher} when dealing with decryption.
	 * @throws BadPaddingException                Thrown by {@code Cipher} when dealing with decryption.
	 * @throws InvalidKeyException                Thrown by {@code Cipher} when dealing with decryption.
	 */
	public static String DecodeCrontoImage ( final byte[] data, final int width, final int height ) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException
	{
		final byte[] key = new byte[ 16 ];
		final byte[] iv = new byte[ 16 ];
		// A null result from the native pre-decode means no Cronto code was found, and null is
		// returned.
		final QRCodeScannerSDKJNIResult results = QRCodeScannerSDKJNIWrapper.PredecodeCrontoImage ( data, width, height );

		// Pipeline: decrypt, strip the length header, and render the payload as upper-case hex
		// with two characters per payload byte.
		return results != null ? bytesToHex ( extractPayload ( aesCtrDecrypt ( results.getProcessedCrontoImage (), key, iv ), results.getCodePoints () ) ) : null;
	}

	/**
	 * Decrypts the data passed as a {@code byte[]}.
	 *
	 * @param crontoImage The data.
	 * @param key         The decryption key.
	 * @param iv          The initialization vector.
	 * @return The decrypted data.
	 * @throws InvalidKeyException                Thrown by {@code Cipher} when dealing with decryption.
	 * @throws IllegalBlockSizeException          Thrown by {@code Cipher} when dealing with decryption.
	 * @throws NoSuchPaddingException             Thrown by {@code Cipher} when dealing with decryption.
	 * @throws BadPaddingException                Thrown by {@code Cipher} when dealing with decryption.
	 * @throws NoSuchAlgorithmException           Thrown by {@code Cipher} when dealing with decryption.
	 * @throws InvalidAlgorithmParameterException Thrown by {@code Cipher} when dealing with decryption.
	 */
	private static byte[] aesCtrDecrypt ( final byte[] crontoImage, final byte[] key, final byte[] iv ) throws InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		final SecretKey secretKey = new SecretKeySpec ( key, 0, key.length, "AES" );
		final AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec ( iv );
		// CTR with no padding yields output of the same length as the input. A new Cipher is
		// created on each call, so calls share no cipher state.
		final Cipher cipher = Cipher.getInstance ( "AES/CTR/NoPadding" );
		cipher.init ( Cipher.DECRYPT_MODE, secretKey, algorithmParameterSpec );

		return cipher.doFinal ( crontoImage );
	}

	/**
	 * Extracts the payload from the data decrypted.
	 *
	 * @param decryptedData The data decrypted.
	 * @param codePoints    The number of code points.
	 * @return The payload.
	 */
	static byte[] extractPayload ( final byte[] decryptedData, final int codePoints )
	{
		int position;
		int length;
		// For codePoints 25 the payload length is byte 0. Otherwise it is big-endian in bytes 0
		// and 1, e.g. 0x01 0x2C gives 300 and copies bytes 2..301.
		if ( codePoints == 25 )
		{
			position = 1;
			length = decryptedData[ 0 ] & 0xFF;
		}
		else
		{
			position = 2;
			length = ( decryptedData[ 0 ] << 8 ) + ( decryptedData[ 1 ] & 0xFF );
		}

		// copyOfRange pads with zero bytes when position + length runs past the end of the array.
		return Arrays.copyOfRange ( decryptedData, position, position + length );
	}

	/**
	 * Converts {@code byte[]} data to hexadecimal {@code String}.
	 *
	 * @param bytes The data to be converted to hexadecimal representation.
	 * @return The hexadecimal representation of the data.
	 */
	static String bytesToHex ( final byte[] bytes )
	{
		final StringBuilder stringBuilder = new StringBuilder ();

		for ( final byte b : bytes )
		{
			// Masking with 0xFF turns a negative byte into 0..255. For example, 0x0A becomes "a",
			// then "A", and is padded to "0A" below.
			String hex = Integer.toHexString ( b & 0xFF ).toUpperCase ( Locale.ROOT );
			if ( hex.length () % 2 == 1 )
			{
				hex = "0" + hex;
			}
			stringBuilder.append ( hex );
		}

		return stringBuilder.toString ().toUpperCase ( Locale.ROOT );
	}

}
