/*
 * Turns a hex payload into a Cronto image, or any non-empty string into a black-and-white QR code,
 * and reports each failure as an ImageGeneratorSDKException with a negative code. On the Cronto
 * path, hex is validated and converted to bytes. Those bytes are length-prefixed and zero-padded
 * to a size tier, encrypted with the class-wide key and iv, turned into codewords and bits, then
 * given check bytes, laid out and drawn. A payload up to 200 hex characters takes the sign path;
 * anything longer takes the dynamic path with wider tiers. The QR path encodes with ZXing and
 * scales each module by a whole-number factor into a square image.
 */
package com.cyvevex.image.generator;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util;
import com.cyvevex.image.exception.ImageGeneratorSDKException;
import com.cyvevex.image.obfuscated.BitMessage;
import com.cyvevex.image.obfuscated.CodeWords;
import com.cyvevex.image.obfuscated.CrontoImage;
import com.cyvevex.image.obfuscated.CrontoLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public final class ImageGeneratorSDK {

	// VERSION

	public static final String VERSION = "4.27.0";

	// INFRASTRUCTURE

	private ImageGeneratorSDK() {

	}

	// CRONTO PAYLOAD ENCRYPTION

	private static final byte[] key = new byte[16];
	/**
	 * Passed together with key to UtilitiesSDK.encrypt for every Cronto image, so all images share
	 * one key and iv.
	 */
	private static final byte[] iv = new byte[16];

	// HEX VALUE VALIDATION

	private static void validateHex(final String hex) throws ImageGeneratorSDKException {

		// Stays true for a null or empty string, so only a character outside hexDigits can raise
		// -5006.
		boolean isHex = true;

		final String hexDigits = "0123456789ABCDEFabcdef";

		if (hex != null && !hex.isEmpty()) {

			for (int i = 0; i < hex.length(); i++) {

				final char c = hex.charAt(i);

				if (hexDigits.indexOf(c) < 0) {

					isHex = false;
					break;
				}
			}
		}

		if (!isHex) {
			throw new ImageGeneratorSDKException(-5006);
		}

		// This check needs hex to be non-null; every caller shown runs requireNonEmpty first.
		// Digits are converted in pairs to bytes, so an odd count such as "ABC" is rejected with
		// -5007.
		if (hex.length() % 2 != 0) {
			throw new ImageGeneratorSDKException(-5007);
		}
	}

	// DATA VALIDATION

	private static void requireNonEmpty(final String data) throws ImageGeneratorSDKException {

		// Rejects null as well as the empty string with -5004, before any method that would
		// dereference the value.
		if (data == null || data.isEmpty()) {
			throw new ImageGeneratorSDKException(-5004);
		}
	}

	/**
	 * This method generates a Cronto sign image
	 * 
	 * @param squareSize
	 * @param inputValue
	 * @return {@link BufferedImage}
	 * @throws ImageGeneratorSDKException
	 */
	public static BufferedImage generateCrontoSign(final int squareSize, final String inputValue) throws ImageGeneratorSDKException {

		// Uses onPaper = true as the default.
		return generateCrontoSign(squareSize, inputValue, true);
	}

	/**
	 * This method generates a Cronto sign image
	 * 
	 * @param squareSize
	 * @param inputValue
	 * @param onPaper
	 * @return {@link BufferedImage}
	 * @throws ImageGeneratorSDKException
	 */
	public static BufferedImage generateCrontoSign(final int squareSize, final String inputValue, final boolean onPaper) throws ImageGeneratorSDKException {

		try {

			requireNonEmpty(inputValue);

			validateHex(inputValue);

			// A limit of 200 hex characters means at most 100 bytes reach buildSign.
			if (inputValue.length() > 200) {
				throw new ImageGeneratorSDKException(-5005);
			}

			// squareSize is the cell size in pixels and must lie in 1..80, otherwise -5003.
			if (squareSize <= 0 || squareSize > 80) {
				throw new ImageGeneratorSDKException(-5003);
			}

			return buildSign(squareSize, onPaper, Util.hexaToBytes(inputValue));

		} catch (final ImageGeneratorSDKException e) {

			// Rethrown unchanged so a specific validation code is not replaced by the generic
			// -5000.
			throw e;
		} catch (final Exception e) {

			throw new ImageGeneratorSDKException(-5000, e);
		}
	}

	private static BufferedImage buildSign(final int cellSize, final boolean onPaper, final byte[] data) throws ImageGeneratorSDKException {

		try {

			// The +1 covers the one-byte length prefix added in encryptCrypto. For example, 100
			// bytes gives 101 > 89, so maxVersion is 101 and the margin is 38. 88 bytes gives 89,
			// which still fits the 89-byte tier.
			final boolean isExtendedPin = data.length + 1 > 89;

			final int maxVersion = isExtendedPin ? 101 : 89;
			final short quietZoneSize = 25;
			final int mediumMargin = isExtendedPin ? 38 : 50;

			return buildImage(cellSize, data, maxVersion, false, mediumMargin, onPaper, quietZoneSize);

		} catch (final ImageGeneratorSDKException e) {

			throw e;
		} catch (final Exception e) {

			// Unexpected failures while building are reported as -5001 with the original cause,
			// unlike the -5000 used by the public entry points.
			throw new ImageGeneratorSDKException(-5001, e);
		}
	}

	/**
	 * This method generates a Cronto sign, or a larger dynamic Cronto image when the input is longer than 200 hex characters
	 * 
	 * @param squareSize
	 * @param inputValue
	 * @param onPaper
	 * @return
	 * @throws ImageGeneratorSDKException
	 */
	public static BufferedImage generateDynamicCrontoImage(final int squareSize, final String inputValue, final boolean onPaper) throws ImageGeneratorSDKException {

		try {

			requireNonEmpty(inputValue);

			validateHex(inputValue);

			// Payloads of 200 hex characters or fewer go through generateCrontoSign, which applies
			// its own size and cell checks.
			if (inputValue.length() <= 200) {
				return generateCrontoSign(squareSize, inputValue, onPaper);
			}

			if (squareSize <= 0 || squareSize > 80) {
				throw new ImageGeneratorSDKException(-5003);
			}

			// After the odd-length check, this path accepts 101 to 535 bytes; 1070 hex characters
			// become 535 bytes.
			if (inputValue.length() > 1070) {
				throw new ImageGeneratorSDKException(-5005);
			}

			return buildDynamicImage(squareSize, onPaper, Util.hexaToBytes(inputValue));

		} catch (final ImageGeneratorSDKException e) {

			throw e;
		} catch (final Exception e) {

			throw new ImageGeneratorSDKException(-5000, e);
		}
	}

	private static BufferedImage buildDynamicImage(final int cellSize, final boolean onPaper, final byte[] data) throws ImageGeneratorSDKException {

		try {

			final int maxVersion, mediumMargin, quietZoneSize;

			// Layout parameters depend on the payload size
			if (data.length < 200) {

				mediumMargin = 88;
				quietZoneSize = 35;
				maxVersion = 201;

			} else if (data.length < 352) {

				mediumMargin = 136;
				quietZoneSize = 45;
				maxVersion = 353;

			} else if (data.length < 402) {

				mediumMargin = 336;
				quietZoneSize = 55;
				maxVersion = 403;

			} else {

				mediumMargin = 198;
				quietZoneSize = 55;
				maxVersion = 541;
			}

			return buildImage(cellSize, data, maxVersion, true, mediumMargin, onPaper, (short) quietZoneSize);

		} catch (final ImageGeneratorSDKException e) {

			throw e;
		} catch (final Exception e) {

			throw new ImageGeneratorSDKException(-5001, e);
		}
	}

	private static BufferedImage buildImage(final int cellSize, final byte[] data, final int maxVersion, final boolean isExtended, final int mediumMargin, final boolean onPaper,
			final short quietZoneSize) throws ImageGeneratorSDKException {

		final boolean[] encodedMessage = encryptCrypto(data, maxVersion, isExtended);

		// The third layOut argument is false only when mediumMargin is 50 (short sign) or 336 (the
		// 352..401 byte tier), and true for every other tier.
		return CrontoImage.draw(CrontoLayout.layOut(CrontoLayout.withCheckBytes(encodedMessage, mediumMargin), onPaper, mediumMargin != 50 && mediumMargin != 336, quietZoneSize), cellSize, quietZoneSize);
	}

	/**
	 * Prefixes the data with its length (two bytes when extended, one otherwise), pads it to maxVersion bytes,
	 * encrypts it and encodes the result as a bit message.
	 * 
	 * @param data
	 * @param maxVersion
	 * @param isExtended
	 * @return the encoded message
	 * @throws ImageGeneratorSDKException
	 */
	private static boolean[] encryptCrypto(final byte[] data, final int maxVersion, final boolean isExtended) throws ImageGeneratorSDKException {

		final UtilitiesSDKCryptoResponse cryptoResponse;
		// Bytes after the prefix and data keep Java's default of zero, which pads the buffer to
		// the fixed tier size.
		final byte[] sourceData = new byte[maxVersion];

		if (isExtended) {

			// Big-endian two-byte length. For example, 535 bytes is stored as 0x02, 0x17.
			sourceData[0] = (byte) (data.length >>> 8);
			sourceData[1] = (byte) (data.length);

		} else {

			// One byte is enough because buildSign only receives up to 100 bytes.
			sourceData[0] = (byte) (data.length);
		}

		System.arraycopy(data, 0, sourceData, isExtended ? 2 : 1, data.length);

		cryptoResponse = UtilitiesSDK.encrypt((byte) 3, (byte) 4, key, iv, sourceData);

		// A nonzero return code from the crypto call becomes -5001 without a cause.
		if (cryptoResponse.getReturnCode() != 0) {
			throw new ImageGeneratorSDKException(-5001);
		}

		return BitMessage.fromCodeWords(CodeWords.fromBytes(cryptoResponse.getOutputData()));
	}

	/**
	 * This method generates a black and white QRCode accordingly to its parameterization
	 * 
	 * @param imageSize
	 * @param inputValue
	 * @param errorCorrectionLevel
	 * @return
	 * @throws ImageGeneratorSDKException
	 */
	public static BWQRCodeResponse generateBWQRCode(final int imageSize, final String inputValue, final int errorCorrectionLevel) throws ImageGeneratorSDKException {

		try {

			requireNonEmpty(inputValue);

			// imageSize is the minimum pixel width and height and must lie in 25..2800, otherwise
			// -5002.
			if (imageSize < 25 || imageSize > 2800) {
				throw new ImageGeneratorSDKException(-5002);
			}

			final Map<EncodeHintType, Object> hint = new HashMap<>();

			// Levels 1 to 4 map to L, M, Q and H, each with its own input length cap. Any other
			// value is rejected with -5008.
			switch (errorCorrectionLevel) {
			case 1:
				if (inputValue.length() > 4296) {
					throw new ImageGeneratorSDKException(-5005);
				}
				hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
				break;
			case 2:
				if (inputValue.length() > 3391) {
					throw new ImageGeneratorSDKException(-5005);
				}
				hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
				break;
			case 3:
				if (inputValue.length() > 2420) {
					throw new ImageGeneratorSDKException(-5005);
				}
				hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
				break;
			case 4:
				if (inputValue.length() > 1852) {
					throw new ImageGeneratorSDKException(-5005);
				}
				hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
				break;
			default:
				throw new ImageGeneratorSDKException(-5008);
			}

			final BarcodeFormat format = BarcodeFormat.QR_CODE;

			if (inputValue.isEmpty()) {
				throw new IllegalArgumentException("Found empty contents");
			}

			if (format != BarcodeFormat.QR_CODE) {
				throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
			}

			if (imageSize < 0) {
				throw new IllegalArgumentException("Requested dimensions are too small: " + imageSize + 'x' + imageSize);
			}

			ErrorCorrectionLevel correctionLevel = ErrorCorrectionLevel.L;
			int quietZone = 4;

			if (hint.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				// Reads back the level stored by the switch; valueOf on the enum's name returns
				// the same constant.
				correctionLevel = ErrorCorrectionLevel.valueOf(hint.get(EncodeHintType.ERROR_CORRECTION).toString());
			}

			// The hint map built above holds only ERROR_CORRECTION, so quietZone keeps its value
			// of 4 modules here.
			if (hint.containsKey(EncodeHintType.MARGIN)) {
				quietZone = Integer.parseInt(hint.get(EncodeHintType.MARGIN).toString());
			}

			final QRCode code = Encoder.encode(inputValue, correctionLevel, hint);

			final ByteMatrix input = code.getMatrix();

			if (input == null) {
				throw new IllegalStateException();
			}

			final int inputWidth = input.getWidth();
			final int inputHeight = input.getHeight();
			final int qrWidth = inputWidth + (quietZone << 1);
			final int qrHeight = inputHeight + (quietZone << 1);
			// The output grows to fit the matrix plus quiet zone when imageSize is smaller. For
			// example, 21 modules with imageSize 25 give 29 pixels.
			final int outputWidth = Math.max(imageSize, qrWidth);
			final int outputHeight = Math.max(imageSize, qrHeight);

			// Integer scale factor per module. For a 21-module matrix and imageSize 100, qrWidth
			// is 29 and multiple is 100/29 = 3.
			final int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);

			// Padding includes both the quiet zone and the extra white pixels to accommodate the requested dimensions.
			final int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
			// Continuing that example, the padding is (100 - 63) / 2 = 18 pixels on the left and
			// top, with any odd remainder left on the right and bottom.
			final int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

			final BitMatrix qr = new BitMatrix(outputWidth, outputHeight);

			for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {

				for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {

					if (input.get(inputX, inputY) == 1) {
						// Paints a multiple-by-multiple block for each dark module.
						qr.setRegion(outputX, outputY, multiple, multiple);
					}
				}
			}

			final int matrixHeight = qr.getHeight();
			final int matrixWidth = qr.getWidth();

			// Indexed as [x][y] (column first), so callers read matrix[x][y] for pixel (x, y).
			final boolean[][] matrix = new boolean[matrixWidth][matrixHeight];

			for (int matrixY = 0; matrixY < matrixHeight; matrixY++) {

				for (int matrixX = 0; matrixX < matrixWidth; matrixX++) {
					matrix[matrixX][matrixY] = qr.get(matrixX, matrixY);
				}
			}

			// Returns the rendered image together with the same pixels as booleans, where true
			// marks a dark pixel.
			return new BWQRCodeResponse(MatrixToImageWriter.toBufferedImage(qr), matrix);

		} catch (final ImageGeneratorSDKException e) {

			throw e;
		} catch (final Exception e) {

			// Any ZXing or runtime failure is wrapped as -5000, keeping the original exception as
			// its cause.
			throw new ImageGeneratorSDKException(-5000, e);
		}
	}
}
