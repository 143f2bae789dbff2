/*
 * Static text checks used by the notification server code, including the hex test that
 * VascoNotificationIdentifier.parse relies on.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.utils;

import java.util.HexFormat;

/**
 * Text checks shared by the senders.
 */
public final class NotificationSDKServerUtils {

    private NotificationSDKServerUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for a non-empty text of ASCII hex digits only, in either case.
     */
    public static boolean isHexaDecimal(String value) {
        // Null or empty text gives false, so callers can read length() afterwards without a null
        // check.
        if (isNullOrEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            // isHexDigit accepts only 0-9, a-f and A-F, so "0x1F" fails at the x.
            if (!HexFormat.isHexDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
