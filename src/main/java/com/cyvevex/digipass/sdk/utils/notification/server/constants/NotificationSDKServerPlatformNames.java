/*
 * Names the platforms a notification identifier can be for, plus UNKNOWN.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.constants;

/**
 * Platform of a notification identifier.
 */
public enum NotificationSDKServerPlatformNames {
    ANDROID,
    IOS,
    UNKNOWN
}
