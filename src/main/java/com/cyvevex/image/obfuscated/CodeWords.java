/*
 * Masking with 0xFF undoes sign extension: byte -1 becomes 255, so BitMessage sees the byte's
 * eight bits.
 */
package com.cyvevex.image.obfuscated;

/**
 * Bytes to code words: each byte as an unsigned value from 0 to 255.
 */
public final class CodeWords {

	private CodeWords() {

	}

	public static int[] fromBytes(final byte[] bytes) {

		final int[] codeWords = new int[bytes.length];

		for (int i = 0; i < bytes.length; i++) {
			codeWords[i] = bytes[i] & 0xFF;
		}

		return codeWords;
	}
}
