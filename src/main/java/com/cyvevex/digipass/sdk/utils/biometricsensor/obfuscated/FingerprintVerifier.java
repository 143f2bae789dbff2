/*
 * Runs one fingerprint scan and turns the platform's callbacks into calls on the SDK listener.
 * Every way out of a scan goes through end, which clears the signal exactly once: success, a
 * platform error, the user's cancel or stop. Because end reports whether the scan was still
 * active, only the first of these outcomes reaches the listener, and later callbacks are dropped.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKListener;

/**
 * One fingerprint verification with the deprecated FingerprintManager, optionally with a dialog showing the
 * dialog params' texts while the reader waits. Called on the main thread, where the reader's callbacks come.
 */
@Deprecated
public class FingerprintVerifier {

	private BiometricSensorSDKListener listener;
	// Not null while the reader waits.
	private CancellationSignal cancellationSignal;
	private AlertDialog dialog;

	FingerprintVerifier() {
	}

	public boolean isActive() {
		return cancellationSignal != null;
	}

	public void start(BiometricSensorSDKListener listener, Activity activity) {
		start(listener, activity, null);
	}

	public void start(BiometricSensorSDKListener listener, Activity activity, BiometricSensorSDKDialogParams dialogParams) {
		this.listener = listener;
		// The signal is set before the dialog and the reader, so end can undo a failure in either,
		// and isActive is already true when the first callback arrives.
		cancellationSignal = new CancellationSignal();
		try {
			if (dialogParams != null)
				dialog = showDialog(activity, dialogParams);
			activity.getSystemService(FingerprintManager.class).authenticate(null, cancellationSignal, 0, new Callback(), null);
		} catch (RuntimeException e) {
			// The dialog and the signal are torn down before rethrowing, so a failed start leaves
			// the verifier inactive.
			end(true);
			throw e;
		}
	}

	/**
	 * Stops the reader and closes the dialog; the listener is not called any more.
	 */
	public void stop() {
		end(true);
	}

	private AlertDialog showDialog(Activity activity, BiometricSensorSDKDialogParams dialogParams) {
		return new AlertDialog.Builder(activity)
				.setTitle(dialogParams.getTitle())
				.setMessage(dialogParams.getMessage())
				.setNegativeButton(dialogParams.getCancelButtonText(), (d, which) -> cancelByUser())
				.setOnCancelListener(d -> cancelByUser())
				.show();
	}

	private void cancelByUser() {
		if (end(true))
			listener.onFingerprintCancel();
	}

	// True when the reader was waiting; it waits no more.
	private boolean end(boolean cancelReader) {
		CancellationSignal signal = cancellationSignal;
		if (signal == null)
			return false;
		cancellationSignal = null;
		if (cancelReader)
			signal.cancel();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		return true;
	}

	private final class Callback extends FingerprintManager.AuthenticationCallback {
		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			// end(false) is used because the reader has already finished and there is nothing to
			// cancel, and the check keeps a success that comes after stop from reaching the
			// listener.
			if (end(false))
				listener.onFingerprintSuccess();
		}

		@Override
		public void onAuthenticationFailed() {
			// A rejected finger leaves the reader waiting, so this only reports the failure and
			// does not end the scan.
			if (isActive())
				listener.onFingerprintFailure();
		}

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			// After stop or a dialog cancel, the platform still reports its own cancel error, but
			// end has already run, so that error is dropped here.
			if (!end(false))
				return;
			if (errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED)
				listener.onFingerprintCancel();
			else
				listener.onFingerprintError(errorCode, errString);
		}
	}
}
