/*
 * Static helpers that turn the text values of a push data message into what the notification
 * needs: a priority constant and a blank test.
 */
package com.cyvevex.digipass.sdk.utils.notification.obfuscated;

import androidx.core.app.NotificationCompat;

/**
 * Reads the text values of a push data message.
 */
public final class NotificationParser {

    private NotificationParser() {
    }

    /**
     * The server sends "high" or "normal". High gives the high notification priority; normal, any
     * other value or none keeps the default one.
     */
    public static int parsePriority(String priority) {
        if ("high".equalsIgnoreCase(priority)) {
            return NotificationCompat.PRIORITY_HIGH;
        }
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    public static boolean isBlank(String value) {
        // Whitespace counts as blank, so both "  " and null give true.
        return value == null || value.trim().isEmpty();
    }
}
