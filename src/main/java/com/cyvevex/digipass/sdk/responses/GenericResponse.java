/*
 * Base of every response. A return code is always present. Status, dynamic vector and attempts are
 * filled only through the four-argument constructor; the other constructors give 0, null and 0.
 * The vector is copied on the way in and on every get, so the response owns its array.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteUtils;

/**
 * A response containing a return code and, when the call got that far, the status of the DIGIPASS,
 * its Dynamic Vector and the number of remaining attempts.
 */
public class GenericResponse {

    private final int returnCode;
    private final Throwable cause;
    private final int status;
    private final byte[] dynamicVector;
    private final int attemptLeft;

    public GenericResponse(int returnCode) {
        this(returnCode, null);
    }

    /**
     * Used for failures and for responses with no instance state: status 0, attempts 0 and a null
     * vector, so callers must not store a vector from these.
     */
    public GenericResponse(int returnCode, Throwable cause) {
        this.returnCode = returnCode;
        this.cause = cause;
        this.status = 0;
        this.dynamicVector = null;
        this.attemptLeft = 0;
    }

    public GenericResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft) {
        this.returnCode = returnCode;
        this.cause = null;
        this.status = status;
        // Copied, so later changes to the caller's array do not reach the response.
        this.dynamicVector = ByteUtils.copy(dynamicVector);
        this.attemptLeft = attemptLeft;
    }

    /**
     * 0 on success, otherwise a negative code (see DigipassSDK.getMessageForReturnCode).
     */
    public int getReturnCode() {
        return returnCode;
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * 0 not activated, 1 activated, 2 locked, 3 license activated (multi-device, instance not yet activated).
     */
    public int getStatus() {
        return status;
    }

    /**
     * A copy of the Dynamic Vector to store in place of the one given, or null.
     */
    public byte[] getDynamicVector() {
        // Each call returns a fresh copy; changing it does not change the response.
        return ByteUtils.copy(dynamicVector);
    }

    public int getAttemptLeft() {
        return attemptLeft;
    }
}
