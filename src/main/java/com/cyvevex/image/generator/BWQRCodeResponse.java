/*
 * Holds the image and matrix by reference: the getters return the same objects, so changes made by
 * a caller show in this response.
 */
package com.cyvevex.image.generator;

import java.awt.image.BufferedImage;

/**
 * The black and white QR code made by ImageGeneratorSDK.generateBWQRCode: the image and its
 * matrix, indexed [x][y], true where a pixel is black.
 */
public class BWQRCodeResponse {

	private final BufferedImage image;
	private final boolean[][] matrix;

	public BWQRCodeResponse(final BufferedImage image, final boolean[][] matrix) {

		this.image = image;
		this.matrix = matrix;
	}

	public BufferedImage getImage() {
		return image;
	}

	public boolean[][] getMatrix() {
		return matrix;
	}
}
