/*
 * Only the low eight bits of each code word are read, so code word 0xA5 gives 1,0,1,0,0,1,0,1 as
 * booleans and any higher bits are ignored.
 */
package com.cyvevex.image.obfuscated;

/**
 * Code words to the bit message: eight bits per code word, most significant bit first.
 */
public final class BitMessage {

	private BitMessage() {

	}

	public static boolean[] fromCodeWords(final int[] codeWords) {

		final boolean[] bits = new boolean[codeWords.length * 8];

		for (int i = 0; i < bits.length; i++) {
			bits[i] = (codeWords[i / 8] >> (7 - i % 8) & 1) == 1;
		}

		return bits;
	}
}
