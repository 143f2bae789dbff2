/*
 * Adds the generated message string to a return code, with no vector, status or attempts. The
 * error constructor leaves the message null, so callers check the return code first.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * A response containing a generated secure channel message (uppercase hex).
 */
public class SecureChannelGenerateResponse extends GenericResponse {

    private final String secureChannelMessage;

    public SecureChannelGenerateResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.secureChannelMessage = null;
    }

    public SecureChannelGenerateResponse(int returnCode, String secureChannelMessage) {
        super(returnCode);
        this.secureChannelMessage = secureChannelMessage;
    }

    public String getSecureChannelMessage() {
        return secureChannelMessage;
    }
}
