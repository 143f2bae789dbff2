/*
 * Immutable pair stored as given. The constructor takes the session key first and the evidence
 * second, both Strings, so a swapped call still compiles.
 */
package com.cyvevex.dsapp.client.responses;

/**
 * Session key and client evidence message as uppercase hex. The evidence goes to the server; the
 * session key stays on the client for the later verify and decrypt calls.
 */
public final class SRPSessionKeyResponse {

    private final String sessionKey;
    private final String clientEvidenceMessage;

    public SRPSessionKeyResponse(String sessionKey, String clientEvidenceMessage) {
        this.sessionKey = sessionKey;
        this.clientEvidenceMessage = clientEvidenceMessage;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getClientEvidenceMessage() {
        return clientEvidenceMessage;
    }
}
