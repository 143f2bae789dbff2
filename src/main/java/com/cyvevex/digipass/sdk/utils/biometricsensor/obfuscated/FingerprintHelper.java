/*
 * Answers whether the platform fingerprint reader exists and has enrolled fingerprints, and hands
 * out verifiers that run a scan. Each check fetches the manager anew from the given context, so
 * the class keeps no state and callers are expected to ask about support before asking about
 * usability.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;

/**
 * The fingerprint reader through the deprecated FingerprintManager (needs USE_FINGERPRINT).
 */
@Deprecated
public final class FingerprintHelper {

	private FingerprintHelper() {
	}

	/**
	 * True when the device has a fingerprint reader. Failures of the platform come as runtime exceptions, which
	 * the caller reports as -5200.
	 */
	public static boolean isSupported(Context context) throws BiometricSensorSDKException {
		FingerprintManager fingerprintManager = manager(context);
		// A null manager counts as unsupported, so a device without the feature answers false
		// instead of failing.
		return fingerprintManager != null && fingerprintManager.isHardwareDetected();
	}

	/**
	 * True when at least one fingerprint is enrolled; call it when the reader is supported.
	 */
	public static boolean isUsable(Context context) {
		// The manager is not null-checked here, so on a device without the feature this call
		// throws a NullPointerException.
		return manager(context).hasEnrolledFingerprints();
	}

	public static FingerprintVerifier createFingerprintVerifier() {
		return new FingerprintVerifier();
	}

	// Null on a device without the fingerprint feature.
	private static FingerprintManager manager(Context context) {
		return context.getSystemService(FingerprintManager.class);
	}
}
