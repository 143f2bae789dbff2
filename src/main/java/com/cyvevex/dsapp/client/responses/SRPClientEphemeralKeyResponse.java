/*
 * Immutable holder: both strings are stored as passed, with no check that they are hex or
 * uppercase, and are returned unchanged by the getters.
 */
package com.cyvevex.dsapp.client.responses;

/**
 * Client ephemeral key pair as uppercase hex: the public value Ea goes to the server, the private
 * value ha is passed back to generateSRPSessionKey.
 */
public final class SRPClientEphemeralKeyResponse {

    private final String clientEphemeralPublicKey;
    private final String clientEphemeralPrivateKey;

    /**
     * Both arguments are Strings, so swapping the public and private key still compiles; the order
     * must be kept by hand.
     */
    public SRPClientEphemeralKeyResponse(String clientEphemeralPublicKey, String clientEphemeralPrivateKey) {
        this.clientEphemeralPublicKey = clientEphemeralPublicKey;
        this.clientEphemeralPrivateKey = clientEphemeralPrivateKey;
    }

    public String getClientEphemeralPublicKey() {
        return clientEphemeralPublicKey;
    }

    public String getClientEphemeralPrivateKey() {
        return clientEphemeralPrivateKey;
    }
}
