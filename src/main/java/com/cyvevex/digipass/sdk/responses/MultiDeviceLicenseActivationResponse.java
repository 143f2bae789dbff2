/*
 * Adds no fields to the activation response: the static vector, the dynamic vector and the device
 * code travel through the parent constructors, and the error form leaves them null.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * A response to a multi-device license activation: the Static and Dynamic Vectors, and the device
 * code (decimal digits) for the server.
 */
public class MultiDeviceLicenseActivationResponse extends ActivationResponse {

    public MultiDeviceLicenseActivationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public MultiDeviceLicenseActivationResponse(int returnCode, int status, byte[] staticVector, byte[] dynamicVector, int attemptLeft, String deviceCode) {
        super(returnCode, status, staticVector, dynamicVector, attemptLeft, deviceCode);
    }
}
