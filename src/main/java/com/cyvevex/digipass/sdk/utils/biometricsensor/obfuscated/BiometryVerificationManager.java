/*
 * Keeps at most one biometric prompt running, in a single slot on the singleton. A start fills the
 * slot through open before the prompt is built. Every end path clears the slot first: success,
 * error, destruction of the screen, stopVerification or a failed start. A callback therefore
 * reaches the listener only while its verification still holds the slot, so late callbacks from a
 * stopped or replaced prompt are dropped.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKParams;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKScanListener;

/**
 * Runs one biometry verification at a time with the androidx biometric prompt. Called on the main thread,
 * where the prompt's callbacks come too.
 */
public final class BiometryVerificationManager {

	/**
	 * Created eagerly, and the single slot lives here, so every caller shares the one-at-a-time
	 * rule.
	 */
	private static final BiometryVerificationManager instance = new BiometryVerificationManager();

	// The running verification, null when none runs.
	private Verification verification;

	private BiometryVerificationManager() {
	}

	public static BiometryVerificationManager getInstance() {
		return instance;
	}

	/**
	 * open runs first, so a start while another verification runs throws -5209 and leaves the
	 * running prompt alone.
	 */
	public void startVerification(BiometricSensorSDKScanListener listener, FragmentActivity activity, BiometricSensorSDKParams params) throws BiometricSensorSDKException {
		Verification newVerification = open(listener, params);
		try {
			// The verification is both the prompt's callback and the screen observer. A runtime
			// failure here, including a prompt info that cannot be built, clears the slot through
			// fail.
			newVerification.start(new BiometricPrompt(activity, newVerification), activity);
		} catch (RuntimeException e) {
			fail(e);
		}
	}

	public void startVerification(BiometricSensorSDKScanListener listener, Fragment fragment, BiometricSensorSDKParams params) throws BiometricSensorSDKException {
		Verification newVerification = open(listener, params);
		try {
			newVerification.start(new BiometricPrompt(fragment, newVerification), fragment);
		} catch (RuntimeException e) {
			fail(e);
		}
	}

	/**
	 * Closes the running prompt; its listener is not called any more.
	 */
	public void stopVerification() {
		// The slot is cleared before cancelling, so any error callback that the cancel brings
		// finds end() false and the listener hears nothing.
		Verification running = verification;
		if (running != null) {
			verification = null;
			running.prompt.cancelAuthentication();
		}
	}

	private Verification open(BiometricSensorSDKScanListener listener, BiometricSensorSDKParams params) throws BiometricSensorSDKException {
		// The -5209 check relies on every end path clearing the slot; if one path left it set,
		// every later start would fail.
		if (verification != null)
			throw new BiometricSensorSDKException(-5209);
		verification = new Verification(listener, params);
		return verification;
	}

	private void fail(RuntimeException e) throws BiometricSensorSDKException {
		// Clearing before throwing keeps a failed start from blocking every later one with -5209.
		verification = null;
		throw new BiometricSensorSDKException(-5200, e);
	}

	private final class Verification extends BiometricPrompt.AuthenticationCallback implements DefaultLifecycleObserver {
		private final BiometricSensorSDKScanListener listener;
		private final BiometricSensorSDKParams params;
		/**
		 * Set in start before authenticate runs, so stopVerification can always cancel a
		 * verification that holds the slot.
		 */
		private BiometricPrompt prompt;

		Verification(BiometricSensorSDKScanListener listener, BiometricSensorSDKParams params) {
			this.listener = listener;
			this.params = params;
		}

		void start(BiometricPrompt biometricPrompt, LifecycleOwner screen) {
			prompt = biometricPrompt;
			// Observing the screen lets onDestroy free the slot when the screen goes away during a
			// verification.
			screen.getLifecycle().addObserver(this);
			// Only strong biometry is allowed and no device credential, so the negative button
			// text is required; without it, build throws and the start fails with -5200.
			prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
					.setTitle(params.getTitle())
					.setSubtitle(params.getSubtitle())
					.setDescription(params.getDescription())
					.setNegativeButtonText(params.getNegativeButtonText())
					.setAllowedAuthenticators(BiometryAvailability.AUTHENTICATORS)
					.build());
		}

		// True when this verification was the running one; it runs no more.
		private boolean end() {
			// An identity check, not a null check: a callback from an older prompt must not end a
			// newer verification.
			if (verification != this)
				return false;
			verification = null;
			return true;
		}

		// The prompt drops its callback with a destroyed screen, so the verification ends without a call.
		@Override
		public void onDestroy(@NonNull LifecycleOwner screen) {
			end();
		}

		@Override
		public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
			// Success ends the verification before the listener is called, so the listener may
			// start a new one at once.
			if (end())
				listener.onBiometryScanSucceeded();
		}

		@Override
		public void onAuthenticationFailed() {
			// A failed scan does not end the verification, because the prompt stays for another
			// try; it only checks that this verification is still running.
			if (verification == this)
				listener.onBiometryScanFailed(params.getAuthenticationFailedText());
		}

		@Override
		public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
			if (!end())
				return;
			// Only the negative button and a user cancel count as cancelled; every other code,
			// such as a timeout or a lockout, goes to onBiometryScanError with the prompt's own
			// text.
			if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED)
				listener.onBiometryScanCancelled();
			else
				listener.onBiometryScanError(errorCode, errString);
		}
	}
}
