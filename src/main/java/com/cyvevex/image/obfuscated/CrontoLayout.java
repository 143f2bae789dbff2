/*
 * withCheckBytes and layOut run in that order. The first appends Reed-Solomon check bits to the
 * bit message from BitMessage. The second packs the result into the code-point grid that
 * CrontoImage draws. Bits stay in boolean arrays throughout and are repacked into ints only per
 * block, for the zxing encoder.
 */
package com.cyvevex.image.obfuscated;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.util.Arrays;

/**
 * The Cronto layout. CrontoLayout lays a sign out in code points and CrontoImage draws it; the QR code scanner's
 * native stand-in (stubs/c/qrcronto.c) reads it back.
 *
 * - A sign is N x N code points. N is 25 for the standard sign and 35, 45 or 55 for dynamic
 *   images: ImageGeneratorSDK passes N as quietZoneSize, the square that the quiet zone
 *   surrounds. CrontoImage draws each code point as a cellSize x cellSize square and a quiet zone of QUIET
 *   code points on each side, so the image is (N + 2 * QUIET) * cellSize pixels square.
 * - A code point holds three bits, one per colour channel: red, green then blue, a set bit being
 *   255 and a clear bit 0. Black is 0 and white is 7.
 * - Rows 0 and N-1 and columns 0 and N-1 are the frame. On paper the frame is black and the quiet
 *   zone white; on screens the frame is white and the quiet zone black.
 * - Row 1 and column 1 are timing marks: from index 1 to N-2, odd indexes have the quiet zone's
 *   colour and even ones the frame's.
 * - Code point (N-2, N-2) is the level mark: the frame's colour for the layouts with more check
 *   bytes (mediumMargin 50 and 336), the quiet zone's colour for the others.
 * - The other code points, rows 2 to N-2 and in each row columns 2 to N-2, carry the message
 *   three bits each, then zero bits.
 * - The message is the data bytes (the encrypted buffer) followed by the check bytes
 *   (mediumMargin of them). It is cut into B = ceil(total / 255) blocks: block k holds data bytes
 *   k*D/B to (k+1)*D/B - 1 and check bytes k*C/B to (k+1)*C/B - 1 (integer division), and the
 *   check bytes of all blocks follow all the data bytes. Check bytes are Reed-Solomon over zxing's
 *   QR field (GF(256), polynomial 0x11D, generator roots alpha^0 to alpha^(C_k - 1)).
 * - Sizes:  N   level mark   data bytes   check bytes
 *           25  frame         89           50   standard sign, up to 88 bytes
 *           25  quiet zone   101           38   standard sign, 89 to 100 bytes
 *           35  quiet zone   201           88
 *           45  quiet zone   353          136
 *           55  frame        403          336
 *           55  quiet zone   541          198
 */
public final class CrontoLayout {

	public static final int QUIET = 2;

	private static final int BLACK = 0;
	private static final int WHITE = 7;

	private CrontoLayout() {

	}

	/**
	 * The message: the bytes of the bit message followed by their check bytes.
	 */
	public static boolean[] withCheckBytes(final boolean[] bits, final int checkBytes) {

		final int dataBytes = bits.length / 8;
		// Ceiling division by 255, the largest Reed-Solomon block over GF(256): 89 + 50 = 139
		// bytes give one block, and 541 + 198 = 739 give three.
		final int blocks = (dataBytes + checkBytes + 254) / 255;
		// The data bits keep their place; the zero-filled tail is overwritten by the check bits
		// below.
		final boolean[] message = Arrays.copyOf(bits, bits.length + checkBytes * 8);
		final ReedSolomonEncoder encoder = new ReedSolomonEncoder(GenericGF.QR_CODE_FIELD_256);
		int checkBit = bits.length;

		for (int k = 0; k < blocks; k++) {

			// Integer division spreads the bytes evenly. For 541 data and 198 check bytes in three
			// blocks, the data counts are 180, 180 and 181 and the check counts 66 each.
			final int dataStart = k * dataBytes / blocks;
			final int dataCount = (k + 1) * dataBytes / blocks - dataStart;
			final int checkCount = (k + 1) * checkBytes / blocks - k * checkBytes / blocks;
			final int[] block = new int[dataCount + checkCount];

			for (int i = 0; i < dataCount * 8; i++) {
				// Repacks the block's data bits into bytes, most significant bit first, as
				// BitMessage laid them out.
				block[i / 8] |= (bits[dataStart * 8 + i] ? 1 : 0) << (7 - i % 8);
			}

			// zxing writes checkCount check bytes into the last slots of block, in place.
			encoder.encode(block, checkCount);

			for (int i = 0; i < checkCount * 8; i++) {
				// checkBit keeps running across blocks, so each block's check bytes follow the
				// previous block's.
				message[checkBit++] = (block[dataCount + i / 8] >> (7 - i % 8) & 1) == 1;
			}
		}

		return message;
	}

	/**
	 * The sign, indexed [row][column], each code point from 0 to 7. lowerLevel is false for the
	 * layouts with more check bytes.
	 */
	public static int[][] layOut(final boolean[] message, final boolean onPaper, final boolean lowerLevel, final short side) {

		final int frame = onPaper ? BLACK : WHITE;
		// The quiet colour is the complement of the frame colour, so paper gives frame 0 and quiet
		// 7, and screens the reverse.
		final int quiet = WHITE - frame;
		final int last = side - 1;

		final int[][] sign = new int[side][side];
		int bit = 0;

		for (int r = 0; r < side; r++) {

			for (int c = 0; c < side; c++) {

				if (r == 0 || c == 0 || r == last || c == last) {
					sign[r][c] = frame;
				} else if (r == 1 || c == 1) {
					// The colour follows the parity of the position along the mark: column 3 of
					// row 1 gets the quiet colour and column 4 the frame colour. (1,1) is odd, so
					// it is quiet.
					sign[r][c] = (r == 1 ? c : r) % 2 == 1 ? quiet : frame;
				} else if (r == last - 1 && c == last - 1) {
					sign[r][c] = lowerLevel ? quiet : frame;
				} else {
					// Three bits per code point, first bit highest, so 1,0,1 gives 5. Zeros fill
					// past the end of the message. For example, N = 25 has 22 x 22 - 1 = 483 data
					// points, or 1449 bits, so a 139-byte message leaves 337 zero bits.
					for (int i = 0; i < 3; i++, bit++) {
						sign[r][c] = sign[r][c] << 1 | (bit < message.length && message[bit] ? 1 : 0);
					}
				}
			}
		}

		return sign;
	}
}
