package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteUtils;

/**
 * A response containing a return code, the Dynamic Vector, an encryption key associated to the DIGIPASS and
 * the number of remaining attempts.
 */
public class ValidationResponse extends GenericResponse {

    /**
     * Stays null when built by either return-code-only constructor, since only the full
     * constructor assigns it.
     */
    private byte[] encryptionKey;

    /**
     * Creates a ValidationResponse containing a return code.
     *
     * @param returnCode Return code.
     */
    public ValidationResponse(int returnCode) {
        super(returnCode);
    }

    /**
     * Creates a ValidationResponse containing an exception.
     *
     * @param returnCode Return code.
     * @param cause An exception.
     */
    public ValidationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * Creates a ValidationResponse containing all the information of the validation.
     *
     * @param returnCode Return code.
     * @param status Status.
     * @param dynamicVector Dynamic Vector.
     * @param attemptLeft Remaining attempts.
     * @param encryptionKey An encryption key associated to the DIGIPASS, stored as a copy.
     */
    public ValidationResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft, byte[] encryptionKey) {
        super(returnCode, status, dynamicVector, attemptLeft);
        // Assigned through ByteUtils.copy rather than directly, and getEncryptionKey applies the same call
        // when reading it back.
        this.encryptionKey = ByteUtils.copy(encryptionKey);
    }

    /**
     * Gets a copy of the encryption key associated to the DIGIPASS.
     *
     * @return Encryption key.
     */
    public byte[] getEncryptionKey() {
        // Also reached with a null field when one of the shorter constructors was used.
        return ByteUtils.copy(encryptionKey);
    }

}
