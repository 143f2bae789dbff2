/*
 * Provides the low-level byte work the engine builds on: joining mixed parts into one array, keyed
 * hashing, counter-mode encryption and an encrypt-then-check envelope. It also handles hex
 * conversion and decimal codes with a Luhn check digit. concat fixes how texts and numbers become
 * bytes, so hmac, seal and the activation formats all depend on it. Cryptographic primitives go
 * through UtilitiesSDK, and random bytes come from one shared SecureRandom.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte helpers of the engine: copies, HMAC-SHA-256 and AES-CTR (through UtilitiesSDK), sealing,
 * hex, random bytes and decimal codes with a check digit.
 */
public final class ByteUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ByteUtils() {
    }

    /**
     * Copy of an array, null for null.
     */
    public static byte[] copy(final byte[] data) {
        return data == null ? null : data.clone();
    }

    public static byte[] random(final int size) {
        final byte[] out = new byte[size];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * Byte arrays are written as they are, texts as UTF-8 and numbers as their low byte only, so
     * 300 becomes 0x2C; anything else, null included, is skipped silently.
     */
    public static byte[] concat(final Object... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else if (part instanceof CharSequence) {
                out.writeBytes(part.toString().getBytes(StandardCharsets.UTF_8));
            } else if (part instanceof Number) {
                out.write(((Number) part).intValue());
            }
        }
        return out.toByteArray();
    }

    /**
     * HMAC-SHA-256 over the parts (byte arrays, texts as UTF-8, numbers as one byte).
     */
    public static byte[] hmac(final byte[] key, final Object... parts) {
        // The parts are joined by concat first, so hmac(k, "a", "b") and hmac(k, "ab") give the
        // same result.
        return UtilitiesSDK.hmac((byte) 3, concat(parts), key).getOutputData();
    }

    public static byte[] sha256(final byte[] data) {
        return UtilitiesSDK.hash((byte) 3, data).getOutputData();
    }

    /**
     * AES-CTR both ways.
     */
    public static byte[] ctr(final byte[] key, final byte[] iv, final byte[] data) {
        // Counter mode makes encryption and decryption the same operation, which unseal relies on.
        return UtilitiesSDK.encrypt((byte) 3, (byte) 4, key, iv, data).getOutputData();
    }

    /**
     * Encrypts under a key: random IV (16), cipher text, then an 8-byte check.
     */
    public static byte[] seal(final byte[] key, final byte[] plain) {
        final byte[] iv = random(16);
        // The encryption key and the check key are both derived from key, so the caller's key
        // itself is never used directly here.
        final byte[] body = concat(iv, ctr(hmac(key, "enc"), iv, plain));
        // The check covers both the IV and the cipher text, so 16 bytes of plain text seal to 16 +
        // 16 + 8 = 40 bytes.
        return concat(body, Arrays.copyOf(hmac(hmac(key, "mac"), body), 8));
    }

    /**
     * Opens what seal made; null when the key is not the one it was sealed with.
     */
    public static byte[] unseal(final byte[] key, final byte[] sealed) {
        // 24 bytes is an IV plus a check around empty cipher text; anything shorter cannot have
        // come from seal.
        if (sealed == null || sealed.length < 24) {
            return null;
        }
        final byte[] body = Arrays.copyOf(sealed, sealed.length - 8);
        // The check is verified before any decryption, so a wrong key or altered bytes give null
        // rather than garbage plain text.
        if (!same(Arrays.copyOf(hmac(hmac(key, "mac"), body), 8), Arrays.copyOfRange(sealed, body.length, sealed.length))) {
            return null;
        }
        return ctr(hmac(key, "enc"), Arrays.copyOf(body, 16), Arrays.copyOfRange(body, 16, body.length));
    }

    public static boolean same(final byte[] a, final byte[] b) {
        // False when either side is null, so two nulls never count as the same.
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }

    public static String hex(final byte[] data) {
        return Util.bytesToHexa(data);
    }

    /**
     * Bytes of an even-length hex text; null when it is null, empty or not hex.
     */
    public static byte[] unhex(final String text) {
        // Odd length is rejected before the hex test, so "ABC" gives null.
        if (text == null || text.isEmpty() || text.length() % 2 != 0 || !Util.isHexaDecimal(text)) {
            return null;
        }
        return Util.hexaToBytes(text);
    }

    /**
     * Decimal digits of the bytes (fixed width for the size) followed by a Luhn check digit.
     */
    public static String toCode(final byte[] data) {
        // The width is the digit count of the largest value of that many bytes: 255 for one byte
        // gives 3, and 2^128 − 1 for sixteen bytes gives 39.
        final int width = new BigInteger(1, filled(data.length)).toString().length();
        final StringBuilder digits = new StringBuilder(new BigInteger(1, data).toString());
        while (digits.length() < width) {
            digits.insert(0, '0');
        }
        // For example, byte 0x07 becomes "007"; Luhn doubles the 7 to 14, which reduces to 5, so
        // the sum is 5, the check digit is 5 and the code is "0075".
        return digits.append(luhn(digits)).toString();
    }

    /**
     * Reverse of toCode; null when the text is not digits of that width or its check digit is wrong.
     */
    public static byte[] fromCode(final String code, final int size) {
        final int width = new BigInteger(1, filled(size)).toString().length();
        if (code == null || code.length() != width + 1 || !code.matches("[0-9]+")) {
            return null;
        }
        final String digits = code.substring(0, width);
        final BigInteger value = new BigInteger(digits);
        // The bit-length test rejects digits that fit the width but not the size, such as "999"
        // for one byte.
        if (luhn(digits) != code.charAt(width) - '0' || value.bitLength() > size * 8) {
            return null;
        }
        final byte[] raw = value.toByteArray();
        final byte[] out = new byte[size];
        final int n = Math.min(raw.length, size);
        // toByteArray may add a leading zero sign byte (0xFF gives 00 FF). Copying the last n
        // bytes right-aligned drops that byte and zero-fills short values.
        System.arraycopy(raw, raw.length - n, out, size - n, n);
        return out;
    }

    private static byte[] filled(final int size) {
        final byte[] max = new byte[size];
        Arrays.fill(max, (byte) 0xFF);
        return max;
    }

    private static int luhn(final CharSequence digits) {
        int sum = 0;
        // k counts from the rightmost digit, which is the one doubled, because the check digit is
        // appended after these digits.
        for (int i = digits.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = digits.charAt(i) - '0';
            if (k % 2 == 0) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        // Picks the digit that makes the total a multiple of 10; a sum of 50 gives 0, not 10.
        return (10 - sum % 10) % 10;
    }
}
