/*
 * Extends the generic response with a static vector and a device code string. The static vector is
 * copied on construction and on every get, so neither the caller's array nor a returned array can
 * change the stored one.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.ByteUtils;

/**
 * A response to an activation: the Static and Dynamic Vectors of the activated instance and, after
 * an online activation, the device code the server checks to finish it.
 */
public class ActivationResponse extends GenericResponse {

    private final byte[] staticVector;
    private final String deviceCode;

    /**
     * Error form: the static vector and the device code are both null.
     */
    public ActivationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.staticVector = null;
        this.deviceCode = null;
    }

    public ActivationResponse(int returnCode, int status, byte[] staticVector, byte[] dynamicVector, int attemptLeft, String deviceCode) {
        super(returnCode, status, dynamicVector, attemptLeft);
        this.staticVector = ByteUtils.copy(staticVector);
        this.deviceCode = deviceCode;
    }

    public byte[] getStaticVector() {
        return ByteUtils.copy(staticVector);
    }

    public String getDeviceCode() {
        return deviceCode;
    }
}
