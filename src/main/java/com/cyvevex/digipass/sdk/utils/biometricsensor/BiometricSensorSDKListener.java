package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Callbacks of a fingerprint verification, called on the main thread.
 * @deprecated Use BiometricSensorSDKScanListener with verifyUserBiometry
 */
@Deprecated
public interface BiometricSensorSDKListener {
	/**
	 * The fingerprint was recognized; the verification is over.
	 */
	void onFingerprintSuccess();

	/**
	 * The fingerprint was not recognized; the reader keeps waiting for another try.
	 */
	void onFingerprintFailure();

	/**
	 * The user cancelled the verification from the dialog; the verification is over.
	 */
	void onFingerprintCancel();

	/**
	 * The reader reported an error (FingerprintManager error code and text); the verification is over.
	 */
	void onFingerprintError(int errorCode, CharSequence errorMessage);
}
