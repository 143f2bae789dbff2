/*
 * Encodes a password's characters to UTF-8 bytes without creating a String of them. It then clears
 * the encoder's working buffer, so only the returned copy holds the bytes.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encodes a password to UTF-8 bytes without making a String of it.
 */
public final class PasswordEncoder {

    private PasswordEncoder() {
    }

    public static byte[] toBytes(final CharSequence password) {
        try {
            // REPLACE turns malformed input, such as a lone surrogate, into a replacement sequence
            // instead of an exception, so the catch below is not expected to run.
            final ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .encode(CharBuffer.wrap(password));
            final byte[] out = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
            // the encoder's own buffer may be larger than the result: clear all of it
            Arrays.fill(buffer.array(), (byte) 0);
            return out;
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
