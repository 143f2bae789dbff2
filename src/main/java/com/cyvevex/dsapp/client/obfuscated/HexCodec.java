/*
 * Thin static wrappers over Util plus null-or-empty checks. isHexString and hexToBytes differ on
 * odd lengths: the first accepts them, while the second rejects them before Util converts
 * anything.
 */
package com.cyvevex.dsapp.client.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.internal.Util;

/**
 * Hex helpers for the DSAPP client, on the utilities' own hex code. Output is uppercase, so it can
 * be compared as text with the uppercase values the client returns.
 */
public final class HexCodec {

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
        // Null and empty strings are answered here, so Util is only asked about non-empty text.
        return !isNullOrEmpty(s) && Util.isHexaDecimal(s);
    }

    /**
     * Two characters make one byte; an odd length throws IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        // For example, "ABC" throws, while "0ABC" gives two bytes.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("not a hex byte string");
        }
        return Util.hexaToBytes(hex);
    }

    public static String bytesToHex(byte[] data) {
        return Util.bytesToHexa(data);
    }
}
