/*
 * Immutable holder of three dialog texts, each stored as given; per the class comment, a null text
 * is left out of the dialog.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

/**
 * Texts of the dialog shown while the fingerprint reader waits. A null text is left out of the dialog.
 * @deprecated Use BiometricSensorSDKParams with verifyUserBiometry
 */
@Deprecated
public class BiometricSensorSDKDialogParams {
	private final String title;
	private final String message;
	private final String cancelButtonText;

	public BiometricSensorSDKDialogParams(String title, String message, String cancelButtonText) {
		this.title = title;
		this.message = message;
		this.cancelButtonText = cancelButtonText;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getCancelButtonText() {
		return cancelButtonText;
	}
}
