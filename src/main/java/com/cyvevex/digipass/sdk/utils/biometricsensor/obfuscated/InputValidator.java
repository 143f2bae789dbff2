/*
 * Checks the arguments of the biometric scan calls before any prompt is built, throwing at the
 * first bad one. The host is checked ahead of the listener, so a call missing both reports the
 * activity's code.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKScanListener;

/**
 * Input checks of the biometry calls; they use the codes of the fingerprint calls: activity -5205, listener
 * -5206, checked in that order.
 */
public final class InputValidator {

	private InputValidator() {
	}

	public static void validateListenerAndActivity(BiometricSensorSDKScanListener listener, FragmentActivity activity) throws BiometricSensorSDKException {
		if (activity == null)
			throw new BiometricSensorSDKException(-5205);
		// Both overloads share this check, so the listener code is the same whether the host is an
		// activity or a fragment.
		validateListener(listener);
	}

	public static void validateListenerAndActivity(BiometricSensorSDKScanListener listener, Fragment fragment) throws BiometricSensorSDKException {
		// A fragment not attached to an activity cannot host the prompt.
		if (fragment == null || fragment.getActivity() == null)
			throw new BiometricSensorSDKException(-5205);
		validateListener(listener);
	}

	private static void validateListener(BiometricSensorSDKScanListener listener) throws BiometricSensorSDKException {
		if (listener == null)
			throw new BiometricSensorSDKException(-5206);
	}

	/**
	 * A prompt text must have something to show: null or blank is rejected with the given code.
	 */
	public static void validate(String text, int errorCode) throws BiometricSensorSDKException {
		// Text made only of spaces, for example "   ", trims to empty and is rejected just like
		// null.
		if (text == null || text.trim().isEmpty())
			throw new BiometricSensorSDKException(errorCode);
	}
}
