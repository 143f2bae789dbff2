/*
 * Parses the hex identifier into bytes once, then serves views of them. The platform comes from
 * the first byte. The token comes from the remaining bytes, decoded as UTF-8 text for Android or
 * re-encoded as upper-case hex for iOS. parse rejects malformed text, so every instance holds at
 * least two bytes.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.notification.server.utils.NotificationSDKServerUtils;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * The identifier a device app hands to the server: hex text of one platform byte (1 Android,
 * 2 iOS) followed by the bytes of the platform's token, the UTF-8 bytes of the FCM registration
 * token on Android, the APNs device token on iOS.
 */
public class VascoNotificationIdentifier {

    /**
     * HexFormat parses either case but writes upper case, so toHexString of "01ab" gives "01AB".
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final byte[] identifier;

    private VascoNotificationIdentifier(byte[] identifier) {
        this.identifier = identifier;
    }

    /**
     * Reads an identifier in either case.
     *
     * @throws NotificationSDKServerException -5403 when it is not hex text of a platform byte and at
     *         least one token byte.
     */
    public static VascoNotificationIdentifier parse(String identifier) throws NotificationSDKServerException {
        // isHexaDecimal returns false for null or empty text first, so length() is never called on
        // null. An odd length would leave half a byte, and fewer than 4 digits would leave no
        // token byte. Example: "0161" passes as platform 1 with token byte 0x61, while "01" fails.
        if (!NotificationSDKServerUtils.isHexaDecimal(identifier) || identifier.length() % 2 != 0
                || identifier.length() < 4) {
            throw new NotificationSDKServerException(-5403, "Invalid notification identifier");
        }
        return new VascoNotificationIdentifier(HEX.parseHex(identifier));
    }

    public int getPlatformType() {
        // Masked with 0xff so that a byte above 0x7F reads as 128 to 255 rather than as a negative
        // number.
        return identifier[0] & 0xff;
    }

    /** The FCM registration token of an Android identifier. */
    public String getAndroidRegistrationId() {
        return new String(identifier, 1, identifier.length - 1, StandardCharsets.UTF_8);
    }

    /** The APNs device token of an iOS identifier, in hex. */
    public String getiOSDeviceToken() {
        return HEX.formatHex(identifier, 1, identifier.length);
    }

    /** The whole identifier in upper-case hex. */
    public String toHexString() {
        return HEX.formatHex(identifier);
    }
}
