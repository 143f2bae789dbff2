package com.cyvevex.digipass.sdk.utils.notification.server.utils;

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
     * True for a non-empty text of hex digits only, in either case.
     */
    public static boolean isHexaDecimal(String value) {
        if (isNullOrEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.digit(value.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
