/*
 * Holds the latest push registration token and encodes it on demand into the identifier the server
 * expects. setToken stores the token unchanged, while getToken validates and encodes it on every
 * call.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

import java.nio.charset.StandardCharsets;

/**
 * Turns the FCM registration token into the notification identifier that the server SDK reads:
 * upper-case hex text of one platform byte (1 for Android, 2 for iOS) followed by the bytes of
 * the platform's token, here the UTF-8 bytes of the FCM token.
 */
class RegistrationToken {

    private static final int PLATFORM_TYPE_ANDROID = 1;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private String token;

    void setToken(String fcmToken) {
        this.token = fcmToken;
    }

    String getToken() throws NotificationSDKClientException {
        // Without a token there is nothing to identify the device with.
        if (token == null || token.isEmpty()) {
            throw new NotificationSDKClientException(-5461);
        }
        byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        // The capacity is two hex digits per byte plus two for the platform byte, so the builder
        // never grows. For example, the token "ab" gives "016162".
        StringBuilder identifier = new StringBuilder(2 + tokenBytes.length * 2);
        appendHex(identifier, PLATFORM_TYPE_ANDROID);
        for (byte b : tokenBytes) {
            // Masking turns a negative byte into the range 0 to 255, so value >> 4 stays a valid
            // index into HEX_DIGITS. For example, byte -1 becomes 255, which is written as "FF".
            appendHex(identifier, b & 0xff);
        }
        return identifier.toString();
    }

    private static void appendHex(StringBuilder sb, int value) {
        sb.append(HEX_DIGITS[value >> 4]).append(HEX_DIGITS[value & 0x0f]);
    }
}
