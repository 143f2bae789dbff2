/*
 * Adds nothing to the generic response; its two constructors only pass through the error form or
 * the full form with the updated vector.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * A response to enabling or disabling an application, with the updated Dynamic Vector.
 */
public class ManageApplicationResponse extends GenericResponse {

    public ManageApplicationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public ManageApplicationResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft) {
        super(returnCode, status, dynamicVector, attemptLeft);
    }
}
