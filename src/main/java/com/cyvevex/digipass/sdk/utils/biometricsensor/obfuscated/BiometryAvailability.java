/*
 * Asks androidx BiometricManager about strong biometry and turns its status code into two answers:
 * whether the hardware exists and whether a verification can run now. Any runtime failure of the
 * query becomes error -5200.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.content.Context;

import androidx.biometric.BiometricManager;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;

/**
 * What the device offers for strong (class 3) biometry, the class the prompt asks for and the one whose
 * keys change detection uses.
 */
public final class BiometryAvailability {

	/**
	 * Shared with the verification prompt, so availability is judged for the same class that the
	 * prompt asks for.
	 */
	static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG;

	private BiometryAvailability() {
	}

	/**
	 * True when the device has the hardware, even with no biometry enrolled yet.
	 */
	public static boolean isSupported(Context context) throws BiometricSensorSDKException {
		switch (canAuthenticate(context)) {
			case BiometricManager.BIOMETRIC_SUCCESS:
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
			// The hardware exists but needs a security update, so it still counts as supported
			// while isUsable stays false.
			case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * True when a verification can run now: hardware available and biometry enrolled.
	 */
	public static boolean isUsable(Context context) throws BiometricSensorSDKException {
		return canAuthenticate(context) == BiometricManager.BIOMETRIC_SUCCESS;
	}

	private static int canAuthenticate(Context context) throws BiometricSensorSDKException {
		try {
			return BiometricManager.from(context).canAuthenticate(AUTHENTICATORS);
		} catch (RuntimeException e) {
			throw new BiometricSensorSDKException(-5200, e);
		}
	}
}
