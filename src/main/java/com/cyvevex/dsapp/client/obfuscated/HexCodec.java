package com.cyvevex.dsapp.client.obfuscated;

/**
 * Hex helpers for the DSAPP client. Output is uppercase, so it can be compared as text with the
 * uppercase values the client returns.
 */
public final class HexCodec {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexCodec() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmptyArray(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * Any length is accepted, odd ones too, since ephemeral keys are written without leading zeros.
     */
    public static boolean isHexString(String s) {
        if (isNullOrEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two characters make one byte; an odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0 || !hex.isEmpty() && !isHexString(hex)) {
            throw new IllegalArgumentException("not a hex byte string");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return out;
    }

    public static String bytesToHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[data[i] & 0xF];
        }
        return new String(out);
    }
}
