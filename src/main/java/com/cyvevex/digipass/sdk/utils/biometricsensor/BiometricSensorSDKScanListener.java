package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Callbacks of a biometry verification, called on the main thread.
 */
public interface BiometricSensorSDKScanListener {
	/**
	 * The biometry was recognized; the verification is over.
	 */
	void onBiometryScanSucceeded();

	/**
	 * The biometry was not recognized; the prompt stays for another try.
	 * @param authenticationFailedText the authentication failed text of the params
	 */
	void onBiometryScanFailed(String authenticationFailedText);

	/**
	 * The user pressed the negative button or cancelled the prompt; the verification is over.
	 */
	void onBiometryScanCancelled();

	/**
	 * The prompt reported an error (BiometricPrompt error code and text); the verification is over.
	 */
	void onBiometryScanError(int errorCode, CharSequence errorMessage);
}
