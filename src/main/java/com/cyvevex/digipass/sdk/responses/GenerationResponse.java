/*
 * Adds two strings to the generic response: the generated value and, for the variants that produce
 * it, encrypted data. Either string can be null; the error constructor leaves both null.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * A response containing the generated response, challenge response or signature and the updated
 * Dynamic Vector; for the ES variants also the data encrypted to the server public key (hex).
 */
public class GenerationResponse extends GenericResponse {

    private final String response;
    private final String encryptedData;

    /**
     * Error form: both strings are null and there is no vector.
     */
    public GenerationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.response = null;
        this.encryptedData = null;
    }

    public GenerationResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft, String response, String encryptedData) {
        super(returnCode, status, dynamicVector, attemptLeft);
        this.response = response;
        this.encryptedData = encryptedData;
    }

    public String getResponse() {
        return response;
    }

    public String getEncryptedData() {
        return encryptedData;
    }
}
