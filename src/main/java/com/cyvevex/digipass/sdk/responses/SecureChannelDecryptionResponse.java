/*
 * Adds a message body string to a plain return code, with no vector or status; the error
 * constructor leaves the body null.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * A response containing the plain body (hex) of a secure channel message.
 */
public class SecureChannelDecryptionResponse extends GenericResponse {

    private final String messageBody;

    public SecureChannelDecryptionResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.messageBody = null;
    }

    /**
     * Success form: status, vector and attempts stay at their defaults, because decryption changes
     * no instance state.
     */
    public SecureChannelDecryptionResponse(int returnCode, String messageBody) {
        super(returnCode);
        this.messageBody = messageBody;
    }

    public String getMessageBody() {
        return messageBody;
    }
}
