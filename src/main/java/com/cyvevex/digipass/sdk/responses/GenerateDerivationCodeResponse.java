/*
 * Adds a derivation code string to the generic response. The error constructor leaves the code
 * null, so a caller checks the return code before reading it.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * A response containing a derivation code (hex) and the updated Dynamic Vector.
 */
public class GenerateDerivationCodeResponse extends GenericResponse {

    private final String derivationCode;

    /**
     * Error form: status 0, no vector and a null code.
     */
    public GenerateDerivationCodeResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.derivationCode = null;
    }

    public GenerateDerivationCodeResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft, String derivationCode) {
        super(returnCode, status, dynamicVector, attemptLeft);
        this.derivationCode = derivationCode;
    }

    public String getDerivationCode() {
        return derivationCode;
    }
}
