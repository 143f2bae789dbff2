/*
 * Checked exception that carries a numeric error code; its message is built from that code, and
 * the second constructor also keeps the underlying cause.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Thrown by the biometric sensor SDK; the error code tells what went wrong (-5200 internal error, -5204 to
 * -5210 invalid input or state, see each method).
 */
public class BiometricSensorSDKException extends Exception {

	private final int errorCode;

	public BiometricSensorSDKException(int errorCode) {
		super("Biometric sensor SDK error " + errorCode);
		this.errorCode = errorCode;
	}

	public BiometricSensorSDKException(int errorCode, Throwable cause) {
		super("Biometric sensor SDK error " + errorCode, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
