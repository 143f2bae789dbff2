/*
 * Checks ImageGeneratorSDK's Cronto and black-and-white QR images by their size, by repeatability
 * and by decoding them with zxing, then checks the codes carried by ImageGeneratorSDKException.
 * hex makes deterministic input of any byte length. pixels flattens an image to ARGB ints, so two
 * images compare pixel by pixel.
 */
package com.cyvevex.image.generator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cyvevex.image.exception.ImageGeneratorSDKException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.Test;

public class ImageGeneratorSDKTest {

	static String hex(final int bytes) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			// Byte i is (i*37+11) mod 256 as two lowercase hex digits: i=0 gives "0b" and i=1
			// gives "30". hex(n) is therefore 2n characters long.
			sb.append(String.format("%02x", (i * 37 + 11) & 0xFF));
		}
		return sb.toString();
	}

	private static int[] pixels(final BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	private static void assertSquare(final int side, final BufferedImage image) {
		assertEquals(side, image.getWidth());
		assertEquals(side, image.getHeight());
	}

	@Test
	public void crontoImagesFollowTheLayoutAndRepeat() throws Exception {
		// Standard sign: 25 code points plus a quiet zone of 2 on each side, at the cell size.
		final BufferedImage sign = ImageGeneratorSDK.generateCrontoSign(4, hex(20));
		// 25 code points plus 2 on each side is 29, and at cell size 4 the side is 116 pixels.
		assertSquare(29 * 4, sign);
		// Omitting the third argument draws the same image as passing true. A dynamic image of 20
		// bytes with true draws the same as the sign.
		assertArrayEquals(pixels(sign), pixels(ImageGeneratorSDK.generateCrontoSign(4, hex(20), true)));
		assertArrayEquals(pixels(sign), pixels(ImageGeneratorSDK.generateDynamicCrontoImage(4, hex(20), true)));
		assertFalse(Arrays.equals(pixels(sign), pixels(ImageGeneratorSDK.generateCrontoSign(4, hex(21)))));
		assertFalse(Arrays.equals(pixels(sign), pixels(ImageGeneratorSDK.generateCrontoSign(4, hex(20), false))));
		// Uppercase hex is accepted. 100 bytes still fit a standard sign, while 101 are rejected
		// in badInputGivesItsCode.
		assertSquare(29 * 3, ImageGeneratorSDK.generateCrontoSign(3, hex(100).toUpperCase(), false));

		// Dynamic images: one per size bracket, {bytes, code points}.
		for (final int[] bracket : new int[][] { { 101, 35 }, { 351, 45 }, { 401, 55 }, { 535, 55 } }) {
			final BufferedImage image = ImageGeneratorSDK.generateDynamicCrontoImage(2, hex(bracket[0]), false);
			assertSquare((bracket[1] + 4) * 2, image);
			assertArrayEquals(pixels(image), pixels(ImageGeneratorSDK.generateDynamicCrontoImage(2, hex(bracket[0]), false)));
		}
	}

	@Test
	public void bwQRCodesDecodeBackAtEveryLevel() throws Exception {
		final String[] levels = { "L", "M", "Q", "H" };
		for (int level = 1; level <= 4; level++) {
			final String input = "otpauth://totp/user" + level + "?secret=" + hex(level * 10);
			// Levels 1 to 4 decode as L, M, Q and H. The image side is 300 pixels whatever the
			// input length.
			final BWQRCodeResponse response = ImageGeneratorSDK.generateBWQRCode(300, input, level);
			final BufferedImage image = response.getImage();
			assertSquare(300, image);

			final Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))));
			assertEquals(input, result.getText());
			assertEquals(levels[level - 1], result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));

			// The matrix holds one entry per pixel, indexed [x][y], and is true exactly where the
			// pixel is opaque black.
			final boolean[][] matrix = response.getMatrix();
			assertEquals(300, matrix.length);
			for (int x = 0; x < 300; x++) {
				for (int y = 0; y < 300; y++) {
					assertEquals(matrix[x][y], image.getRGB(x, y) == 0xFF000000);
				}
			}
		}
	}

	interface Call {
		void run() throws Exception;
	}

	private static void assertCode(final int code, final Call call) throws Exception {
		try {
			call.run();
			// fail throws AssertionError, which the catch does not take, so a call that returns
			// normally fails the test.
			fail("expected " + code);
		} catch (final ImageGeneratorSDKException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void badInputGivesItsCode() throws Exception {
		// Empty or null input gives -5004, and a non-hex 'Z' gives -5006. Odd-length "ABC" gives
		// -5007.
		assertCode(-5004, () -> ImageGeneratorSDK.generateCrontoSign(4, ""));
		assertCode(-5004, () -> ImageGeneratorSDK.generateBWQRCode(100, null, 1));
		assertCode(-5006, () -> ImageGeneratorSDK.generateCrontoSign(4, "ABZ0"));
		assertCode(-5007, () -> ImageGeneratorSDK.generateDynamicCrontoImage(4, "ABC", true));
		// Too much data gives -5005: 101 bytes for a sign, 536 for a dynamic image, and 1853
		// characters at QR level 4.
		assertCode(-5005, () -> ImageGeneratorSDK.generateCrontoSign(4, hex(101)));
		assertCode(-5005, () -> ImageGeneratorSDK.generateDynamicCrontoImage(4, hex(536), true));
		assertCode(-5005, () -> ImageGeneratorSDK.generateBWQRCode(100, "A".repeat(1853), 4));
		// A cell size of 0 or 81 gives -5003. A QR size of 24 or 2801 pixels gives -5002, and
		// level 5 gives -5008.
		assertCode(-5003, () -> ImageGeneratorSDK.generateCrontoSign(0, hex(4)));
		assertCode(-5003, () -> ImageGeneratorSDK.generateDynamicCrontoImage(81, hex(150), true));
		assertCode(-5002, () -> ImageGeneratorSDK.generateBWQRCode(24, "x", 1));
		assertCode(-5002, () -> ImageGeneratorSDK.generateBWQRCode(2801, "x", 1));
		assertCode(-5008, () -> ImageGeneratorSDK.generateBWQRCode(100, "x", 5));
		// Within the level's character limit but too long in byte mode: zxing's own error, wrapped.
		assertCode(-5000, () -> ImageGeneratorSDK.generateBWQRCode(100, "a".repeat(1852), 4));
	}
}
