/*
 * Proxy choice in the settings. The Android sender maps HTTP and SOCKS to java.net.Proxy types and
 * NO_PROXY to a direct connection.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.constants;

/**
 * How the senders reach the push services.
 */
public enum NotificationSDKServerProxyTypes {
    NO_PROXY,
    HTTP,
    SOCKS
}
