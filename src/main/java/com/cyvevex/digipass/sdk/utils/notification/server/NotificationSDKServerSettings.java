/*
 * Mutable settings read by the senders, with defaults given by the field initialisers. Setters
 * store values without any check. NotificationSenderAndroid reads the proxy fields, the connection
 * timeout and the FCM URL each time it opens a connection. Changes made after an instance is built
 * therefore affect its later sends.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.mock.ApnsServerMockConfiguration;

/**
 * Settings of a {@link NotificationSDKServer} instance. The defaults pass the instance's checks;
 * times are in milliseconds.
 */
public class NotificationSDKServerSettings {

    private int threadMaxNumber = 10;
    private long terminateTimeout = 60000;
    private long connectionTimeout = 10000;
    /**
     * With NO_PROXY, the Android sender ignores the proxy hostname, port and credentials.
     */
    private NotificationSDKServerProxyTypes proxyType = NotificationSDKServerProxyTypes.NO_PROXY;
    private String proxyHostname;
    /**
     * Used only when the proxy type is not NO_PROXY.
     */
    private int proxyPort = 8080;
    /**
     * A non-null username makes the Android sender answer proxy authentication requests; a null
     * password is then sent as an empty one.
     */
    private String proxyUsername;
    private String proxyPassword;
    /**
     * Null unless set, which means no mock server.
     */
    private ApnsServerMockConfiguration apnsServerMockConfiguration;
    /** FCM's HTTP interface, where the Android sender posts its messages. */
    private String fcmServerUrl = "https://fcm.googleapis.com/fcm/send";

    /** Size of the thread pool that sends and runs the callbacks. */
    public int getThreadMaxNumber() {
        return threadMaxNumber;
    }

    public void setThreadMaxNumber(int threadMaxNumber) {
        this.threadMaxNumber = threadMaxNumber;
    }

    /** How long a termination waits for the pending sends. */
    public long getTerminateTimeout() {
        return terminateTimeout;
    }

    public void setTerminateTimeout(long terminateTimeout) {
        this.terminateTimeout = terminateTimeout;
    }

    /** Connection timeout towards the push services. */
    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        // The Android sender applies this value to both connect and read. It caps the value at
        // Integer.MAX_VALUE, because HttpURLConnection takes an int.
        this.connectionTimeout = connectionTimeout;
    }

    public NotificationSDKServerProxyTypes getProxyType() {
        return proxyType;
    }

    public void setProxyType(NotificationSDKServerProxyTypes proxyType) {
        this.proxyType = proxyType;
    }

    public String getProxyHostname() {
        return proxyHostname;
    }

    public void setProxyHostname(String proxyHostname) {
        this.proxyHostname = proxyHostname;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /** For testing only: a mock APNs server to send iOS notifications to. */
    public ApnsServerMockConfiguration getApnsServerMockConfiguration() {
        return apnsServerMockConfiguration;
    }

    public void setApnsServerMockConfiguration(ApnsServerMockConfiguration apnsServerMockConfiguration) {
        this.apnsServerMockConfiguration = apnsServerMockConfiguration;
    }

    /** Where Android notifications are posted; FCM's own address unless set, e.g. for testing. */
    public String getFcmServerUrl() {
        return fcmServerUrl;
    }

    public void setFcmServerUrl(String fcmServerUrl) {
        this.fcmServerUrl = fcmServerUrl;
    }
}
