/*
 * Immutable holder of a mock server's URL, port and trusted certificate chain path, set once by
 * the constructor. Nothing here opens the file or checks the values.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.mock;

/**
 * For testing only: points the iOS sender at a mock APNs server instead of Apple's, and names the
 * PEM file of the certificate chain to trust for it.
 */
public class ApnsServerMockConfiguration {

    private final String url;
    private final int port;
    private final String trustedServerCertificateChainPath;

    public ApnsServerMockConfiguration(String url, int port, String trustedServerCertificateChainPath) {
        this.url = url;
        this.port = port;
        this.trustedServerCertificateChainPath = trustedServerCertificateChainPath;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public String getTrustedServerCertificateChainPath() {
        return trustedServerCertificateChainPath;
    }
}
