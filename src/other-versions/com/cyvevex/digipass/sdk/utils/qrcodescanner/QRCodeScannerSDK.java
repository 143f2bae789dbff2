package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.graphics.Rect;
import android.media.Image;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.CrontoImageData;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.QrImageData;

import java.nio.charset.StandardCharsets;

/**
 * Provides methods for decoding a QR or Cronto image.
 */
public class QRCodeScannerSDK
{
	/**
	 * Protected constructor.
	 */
	protected QRCodeScannerSDK ()
	{
	}

	/**
	 * Decodes an image provided as input.
	 *
	 * @param image    The {@code Image} to decode.
	 * @param codeType The code type of the {@code Image}.
	 *
	 * @return The results of the scan.
	 *
	 * @throws QRCodeScannerSDKException If the decoding could not be performed.
	 */
	public static QRCodeScannerSDKDecodingResultData decodeImage ( final Image image, final int codeType ) throws QRCodeScannerSDKException, LinkageError
	{
		// The library is loaded inside the try so that a missing native library is reported as a
		// -4505 exception rather than escaping as an UnsatisfiedLinkError.
		try
		{
			System.loadLibrary ( "QRCronto" );

			// codeType is a bit mask of QR_CODE (1) and CRONTO_CODE (2), so 3 requests both types
			// and anything outside 1..3 is rejected.
			if ( codeType < 1 || codeType > 3 )
			{
				throw new QRCodeScannerSDKException ( -4507 );
			}
			if ( image == null )
			{
				throw new QRCodeScannerSDKException ( -4505 );
			}

			String decodedImageData = null;
			int codeTypeUsed        = -1;
			// Cronto is tried first. QR is only attempted when Cronto was not requested or
			// returned null.
			if ( ( codeType & QRCodeScannerSDKConstants.CRONTO_CODE ) == QRCodeScannerSDKConstants.CRONTO_CODE )
			{
				final CrontoImageData crontoImageData = new CrontoImageData ( image, new Rect ( 0, 0, image.getWidth (), image.getHeight () ) );
				decodedImageData = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage ( crontoImageData.getData (), crontoImageData.getWidth (), crontoImageData.getHeight () );
				if ( decodedImageData != null )
				{
					codeTypeUsed = QRCodeScannerSDKConstants.CRONTO_CODE;
				}
			}
			if ( decodedImageData == null && ( codeType & QRCodeScannerSDKConstants.QR_CODE ) == QRCodeScannerSDKConstants.QR_CODE )
			{
				final QrImageData qrImageData = new QrImageData ( image );
				qrImageData.setCropRect ( new Rect ( 0, 0, image.getWidth (), image.getHeight () ) );
				final byte[] framebytes = QRCodeScannerSDKJNIWrapper.DecodeQRImage (
					qrImageData.getData (), qrImageData.getWidth (), qrImageData.getHeight ()
				);
				if ( framebytes != null )
				{
					codeTypeUsed = QRCodeScannerSDKConstants.QR_CODE;

					decodedImageData = new String ( framebytes, StandardCharsets.UTF_8 );
				}
			}

			// When neither decoder finds a code, the result holds null data and format -1, and no
			// exception is thrown.
			return new QRCodeScannerSDKDecodingResultData ( decodedImageData, codeTypeUsed );
		}
		catch ( final QRCodeScannerSDKException e )
		{
			// Rethrown as is, so the catch below does not wrap it a second time.
			throw e;
		}
		catch ( final Exception | UnsatisfiedLinkError e )
		{
			// Only UnsatisfiedLinkError is converted here. Other LinkageErrors propagate as
			// declared.
			throw new QRCodeScannerSDKException ( -4505, e );
		}
	}

	/**
	 * Holds the results of the image decoding.
	 */
	public static class QRCodeScannerSDKDecodingResultData
	{
		private final int scannedImageFormat;
		private final String scannedImageData;

		/**
		 * Private constructor.
		 *
		 * @param scannedImageData   The data of the scanned image.
		 * @param scannedImageFormat The format of the scanned image.
		 */
		private QRCodeScannerSDKDecodingResultData ( final String scannedImageData, final int scannedImageFormat )
		{
			this.scannedImageData = scannedImageData;
			this.scannedImageFormat = scannedImageFormat;
		}

		/**
		 * Returns the scanned image format.
		 *
		 * @return The scanned image format.
		 */
		public int getScannedImageFormat ()
		{
			return this.scannedImageFormat;
		}

		/**
		 * Returns the scanned image data.
		 *
		 * @return The scanned image data.
		 */
		public String getScannedImageData ()
		{
			return this.scannedImageData;
		}
	}
}
