package com.cyvevex.image.obfuscated;

/**
 * Hex text to bytes. The caller has already checked that the text is even-length hex, upper or
 * lower case.
 */
public final class Hex {

	private Hex() {

	}

	public static byte[] toBytes(final String hex) {

		final byte[] bytes = new byte[hex.length() / 2];

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}

		return bytes;
	}
}
