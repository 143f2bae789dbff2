/*
 * Scans the image row by row, mapping each pixel back to a code point or to the quiet zone and
 * turning its three bits into an RGB colour.
 */
package com.cyvevex.image.obfuscated;

import java.awt.image.BufferedImage;

/**
 * Draws a sign laid out by CrontoLayout (see CrontoLayout for the layout) at cellSize pixels per
 * code point, inside its quiet zone.
 */
public final class CrontoImage {

	private CrontoImage() {

	}

	public static BufferedImage draw(final int[][] sign, final int cellSize, final short side) {

		final int size = (side + 2 * CrontoLayout.QUIET) * cellSize;
		// The quiet zone takes the complement of the corner's frame colour; for example, a black
		// paper frame 0 gives white 7.
		final int quiet = 7 - sign[0][0];
		final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		final int[] row = new int[size];

		for (int y = 0; y < size; y++) {

			final int r = y / cellSize - CrontoLayout.QUIET;

			for (int x = 0; x < size; x++) {

				final int c = x / cellSize - CrontoLayout.QUIET;
				final int point = r < 0 || c < 0 || r >= side || c >= side ? quiet : sign[r][c];

				// For example, code point 5 (binary 101) gives 0xFF0000 | 0 | 0xFF, which is
				// magenta.
				row[x] = (point >> 2 & 1) * 0xFF0000 | (point >> 1 & 1) * 0xFF00 | (point & 1) * 0xFF;
			}

			image.setRGB(0, y, size, 1, row, 0, size);
		}

		return image;
	}
}
