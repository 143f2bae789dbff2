/*
 * Mutable holder of the push service credentials, filled by setters and read by the platform
 * senders. Each setter writes one platform's values together. A path setter and its stream twin
 * write separate fields, so setting one never clears the other. Nothing is checked here;
 * NotificationSenderAndroid only tests that the credentials object itself is non-null.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import java.io.InputStream;

/**
 * What the senders authenticate with: the FCM server key for Android, and for iOS either a P12
 * certificate with its password, or a P8 signing key with its key id and team id. A stream, when
 * given, is used instead of the file path.
 */
public class NotificationSDKServerCredentials {

    private String fcmServerKey;

    private String iOSP12CertificatePath;
    /**
     * Kept as given; this class never opens, reads or closes the stream.
     */
    private InputStream iOSP12CertificateStream;
    private String iOSP12CertificatePassword;

    private String iOSP8KeyPath;
    private InputStream iOSP8KeyStream;
    private String iOSKeyId;
    private String iOSTeamId;

    /**
     * False unless setiOSDevelopmentServer(true) is called.
     */
    private boolean iOSDevelopmentServer;

    public String getFcmServerKey() {
        return fcmServerKey;
    }

    public void setFcmServerKey(String fcmServerKey) {
        this.fcmServerKey = fcmServerKey;
    }

    /**
     * Shares the password field with the stream overload, so a later call of either one replaces
     * the password set by the other.
     */
    public void setiOSP12Certificate(String path, String password) {
        this.iOSP12CertificatePath = path;
        this.iOSP12CertificatePassword = password;
    }

    public void setiOSP12Certificate(InputStream stream, String password) {
        this.iOSP12CertificateStream = stream;
        this.iOSP12CertificatePassword = password;
    }

    public String getiOSP12CertificatePath() {
        return iOSP12CertificatePath;
    }

    public InputStream getiOSP12CertificateStream() {
        return iOSP12CertificateStream;
    }

    public String getiOSP12CertificatePassword() {
        return iOSP12CertificatePassword;
    }

    /**
     * Key id and team id are shared with the stream overload, so the last P8 call decides them.
     */
    public void setiOSP8Key(String path, String keyId, String teamId) {
        this.iOSP8KeyPath = path;
        this.iOSKeyId = keyId;
        this.iOSTeamId = teamId;
    }

    public void setiOSP8Key(InputStream stream, String keyId, String teamId) {
        this.iOSP8KeyStream = stream;
        this.iOSKeyId = keyId;
        this.iOSTeamId = teamId;
    }

    public String getiOSP8KeyPath() {
        return iOSP8KeyPath;
    }

    public InputStream getiOSP8KeyStream() {
        return iOSP8KeyStream;
    }

    public String getiOSKeyId() {
        return iOSKeyId;
    }

    public String getiOSTeamId() {
        return iOSTeamId;
    }

    /** Whether iOS notifications go to APNs' development (sandbox) server. */
    public boolean usesiOSDevelopmentServer() {
        return iOSDevelopmentServer;
    }

    public void setiOSDevelopmentServer(boolean iOSDevelopmentServer) {
        this.iOSDevelopmentServer = iOSDevelopmentServer;
    }
}
