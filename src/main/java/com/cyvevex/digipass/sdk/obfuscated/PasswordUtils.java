/*
 * Clears password bytes and decides whether a password is too weak, working on the encoded bytes
 * together with the caller's character count.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import java.util.Arrays;

/**
 * Password helpers: wiping, and the weak-password rule of isPasswordWeak applied to the bytes.
 */
public final class PasswordUtils {

    private PasswordUtils() {
    }

    public static void wipe(final byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Weak when shorter than 4, when all bytes are '0' but one at either end, or when consecutive
     * bytes all differ by the same amount ("1111", "1234", "9876").
     */
    public static boolean isWeak(final byte[] password, final int passwordAsStringLength) {
        // Both the character count and the byte count must be at least 4.
        if (password == null || passwordAsStringLength < 4 || password.length < 4) {
            return true;
        }
        final int last = password.length - 1;
        int zeros = 0;
        for (byte b : password) {
            if (b == '0') {
                zeros++;
            }
        }
        // Weak when exactly one end is not '0' and every other byte is: "0007" and "5000" are
        // weak, while "0000" falls through to the step test below.
        if (((password[0] == '0') ^ (password[last] == '0')) && zeros == last) {
            return true;
        }
        final int diff = password[0] - password[1];
        // Compares each step with the first: "1357" steps by 2 throughout and is weak, while
        // "1243" breaks at the second step and is not.
        for (int i = 1; i < last; i++) {
            if (password[i] - password[i + 1] != diff) {
                return false;
            }
        }
        return true;
    }
}
