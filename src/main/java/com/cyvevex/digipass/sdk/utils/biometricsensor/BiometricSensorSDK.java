package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.BiometryAvailability;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.BiometryChangeDetector;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.BiometryVerificationManager;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintHelper;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.FingerprintVerifier;
import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.InputValidator;

import java.io.IOException;
import java.security.GeneralSecurityException;

@SuppressWarnings({"SameParameterValue", "unused"})
public final class BiometricSensorSDK {
    /**
     * Version of the biometric SDK
     */
    public static final String VERSION = "4.29.0";

    // Holds the last verifier started through the deprecated fingerprint API. The precondition
    // check reads it to reject a second verification (-5209), and the stop method reads it to stop
    // the running one.
    @SuppressWarnings("deprecation")
    private static FingerprintVerifier fingerprintVerifier;

    private BiometricSensorSDK() {
        // Empty
    }

    /**
     * Check if user fingerprint is managed by platform
     * @deprecated Use isUserBiometrySupportedByPlatform method
     * @param context the application context
     * @throws BiometricSensorSDKException Thrown in the following cases:
     * <ul>
     * <li> The library has an internal error, error code -5200. </li>
     * </ul>
     * @return true if fingerprint sensors are supported by platform, false otherwise
     */
    @Deprecated
    public static boolean isUserFingerprintSupportedByPlatform(Context context) throws BiometricSensorSDKException {
    	// Check if user fingerprint is supported by platform
    	try {
    		return FingerprintHelper.isSupported(context);
    	} catch (BiometricSensorSDKException e) {
    		// Rethrown as is, so specific codes such as -5207 or -5208 are not collapsed into
    		// -5200.
    		throw e;
    	} catch (Exception e) {
    		// Any other failure is reported as -5200 with the original exception kept as the
    		// cause.
    		throw new BiometricSensorSDKException(-5200, e);
    	}
    }

    /**
     * Check if user fingerprint is usable
     * @deprecated Use isUserBiometryUsable method
     * @param context the application context
     * @throws BiometricSensorSDKException Thrown in the following cases:
     * <ul>
     * <li> The library has an internal error, error code -5200. </li>
     * </ul>
     * @return true if fingerprint sensors are supported by platform and usable, false otherwise
     */
    @Deprecated
    public static boolean isUserFingerprintUsable(Context context) throws BiometricSensorSDKException {
    	// Check if user fingerprint is usable
    	boolean hasFingerprint = false;
    	try {
    		// isUsable is only consulted when the platform supports fingerprints; an unsupported
    		// platform yields false rather than an exception.
    		if(BiometricSensorSDK.isUserFingerprintSupportedByPlatform(context)) {
    			hasFingerprint = FingerprintHelper.isUsable(context);
    		}
    	} catch (BiometricSensorSDKException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new BiometricSensorSDKException(-5200, e);
    	}
    	return hasFingerprint;
    }

    /**
     * Start user fingerprint verification
     * @deprecated Use verifyUserBiometry method
     * @param biometricSensorSDKListener the interface you need to implement in your controller to handle callbacks of the verification
     * @param activity the activity which manages the verification
     * @throws BiometricSensorSDKException Thrown in the following cases:
     * <ul>
     * <li> The activity context is null, error code -5205. </li>
     * <li> The biometricSensorSDKListener is null, error code -5206. </li>
     * <li> No usable fingerprint, error code -5207. </li>
     * <li> User did not give permissions (USE_FINGERPRINT), error code -5208. </li>
     * <li> A fingerprint verification is already running, error code -5209. </li>
     * <li> The library has an internal error, error code -5200. </li>
     * </ul>
     */
    @Deprecated
    public static void verifyUserFingerprint(BiometricSensorSDKListener biometricSensorSDKListener, Activity activity) throws BiometricSensorSDKException {
    	// Start fingerprint verification
    	try {
			// Preconditions run before a verifier is created, so a rejected call leaves the stored
			// verifier untouched.
			checkFingerprintPreconditions(biometricSensorSDKListener, activity);
			startFingerprintVerification(FingerprintHelper.createFingerprintVerifier(), biometricSensorSDKListener, activity, null);
		} catch (BiometricSensorSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new BiometricSensorSDKException(-5200, e);
		}
    }

    /**
     * Start user fingerprint verification with custom dialog parameters
     * @deprecated Use verifyUserBiometry method
     * @param biometricSensorSDKListener the interface you need to implement in your controller to handle callbacks of the verification
     * @param activity the activity which manages the verification
     * @param biometricSensorSDKDialogParams the object containing the customized information of the dialog
     * @throws BiometricSensorSDKException Thrown in the following cases:
     * <ul>
     * <li> The activity context is null, error code -5205. </li>
     * <li> The biometricSensorSDKListener is null, error code -5206. </li>
     * <li> No usable fingerprint, error code -5207. </li>
     * <li> User did not give permissions (USE_FINGERPRINT), error code -5208. </li>
     * <li> A fingerprint verification is already running, error code -5209. </li>
     * <li> The BiometricSensorSDKDialogParams is null, error code -5204. </li>
     * <li> The library has an internal error, error code -5200. </li>
     * </ul>
     */
    @Deprecated
    public static void verifyUserFingerprint(BiometricSensorSDKListener biometricSensorSDKListener, Activity activity, BiometricSensorSDKDialogParams biometricSensorSDKDialogParams) throws BiometricSensorSDKException {
    	// Start fingerprint verification
    	try {
			// General preconditions are checked first, so codes -5205 to -5209 take priority over
			// -5204 for missing dialog params.
			checkFingerprintPreconditions(biometricSensorSDKListener, activity);
			if (biometricSensorSDKDialogParams == null)
				throw new BiometricSensorSDKException(-5204);
			startFingerprintVerification(FingerprintHelper.createFingerprintVerifier(), biometricSensorSDKListener, activity, biometricSensorSDKDialogParams);
		} catch (BiometricSensorSDKException e) {
			throw e;
		} catch (Exception e) {
			throw new BiometricSensorSDKException(-5200, e);
		}
    }

    /**
     * Stop user fingerprint verification
     * @deprecated Use stopUserBiometryVerification method
     */
	@Deprecated
    public static void stopUserFingerprintVerification() {
		// No-op when nothing was ever started or the last verifier is no longer active.
		if (fingerprintVerifier != null && fingerprintVerifier.isActive()) {
			fingerprintVerifier.stop();
		}
    }

	@Deprecated
	private static void startFingerprintVerification(FingerprintVerifier verifier,
													 BiometricSensorSDKListener biometricSensorSDKListener,
													 Activity activity,
													 BiometricSensorSDKDialogParams biometricSensorSDKDialogParams) {
		// Stored before start, so the field refers to this verifier even if start throws.
		fingerprintVerifier = verifier;
		// A null params object selects the overload without custom dialog parameters; only the
		// first verifyUserFingerprint overload passes null here.
		if (biometricSensorSDKDialogParams == null) {
			verifier.start(biometricSensorSDKListener, activity);
		} else {
			verifier.start(biometricSensorSDKListener, activity, biometricSensorSDKDialogParams);
		}
	}

	// The check order is fixed: activity (-5205), listener (-5206), permission (-5208), usability
	// (-5207), then an already running verification (-5209). The activity must be tested first
	// because later steps call getApplicationContext on it.
	@Deprecated
	private static void checkFingerprintPreconditions(BiometricSensorSDKListener biometricSensorSDKListener,
													  Activity activity) throws BiometricSensorSDKException {
		// Check validity of activity
		if (activity == null)
			throw new BiometricSensorSDKException(-5205);

		// Check validity of biometricSensorSDKListener
		if (biometricSensorSDKListener == null)
			throw new BiometricSensorSDKException(-5206);

		// Check if user gave permissions (USE_FINGERPRINT)
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
			throw new BiometricSensorSDKException(-5208);

		// Check if user fingerprint is usable
		if (isUserFingerprintUsable(activity.getApplicationContext())) {

			// Check if a fingerprint verification is already running
			if (fingerprintVerifier != null && fingerprintVerifier.isActive()) {
				// Only one deprecated fingerprint verification may be active at a time.
				throw new BiometricSensorSDKException(-5209);
			}
		} else {
			// Reached both when fingerprints are unsupported and when they are supported but not
			// usable.
			throw new BiometricSensorSDKException(-5207);
		}
	}

    /**
	 * Check if user biometry is managed by the platform
	 * @param context the application context
	 * @return true if biometry is supported by the platform, false otherwise
	 * @throws BiometricSensorSDKException thrown when underlying library has an internal error
	 */
	public static boolean isUserBiometrySupportedByPlatform(Context context) throws BiometricSensorSDKException {
		// Not wrapped here, so exceptions from BiometryAvailability reach the caller unchanged.
		return BiometryAvailability.isSupported(context);
    }

    /**
	 * Check if user biometry is usable
	 * @param context the application context
	 * @return true if biometry is usable, false otherwise
	 * @throws BiometricSensorSDKException thrown when underlying library has an internal error
	 */
	public static boolean isUserBiometryUsable(Context context) throws BiometricSensorSDKException {
		return BiometryAvailability.isUsable(context);
    }

    /**
	 * Start user biometry verification
	 * @param listener the scan listener
	 * @param activity the activity to which attach the biometric prompt
	 * @param params the parameters of the biometric prompt
	 * @throws BiometricSensorSDKException thrown when the input is invalid or the verification cannot start
	 */
	public static void verifyUserBiometry(BiometricSensorSDKScanListener listener,
										  FragmentActivity activity,
										  BiometricSensorSDKParams params) throws BiometricSensorSDKException {
		// Input is validated before the manager is touched, so invalid input never starts or
		// disturbs a verification.
		InputValidator.validateListenerAndActivity(listener, activity);
		BiometryVerificationManager.getInstance().startVerification(listener, activity, params);
    }

	/**
	 * Start user biometry verification
	 * @param listener the scan listener
	 * @param fragment the fragment to which attach the biometric prompt
	 * @param params the parameters of the biometric prompt
	 * @throws BiometricSensorSDKException thrown when the input is invalid or the verification cannot start
	 */
    public static void verifyUserBiometry(BiometricSensorSDKScanListener listener,
										  Fragment fragment,
										  BiometricSensorSDKParams params) throws BiometricSensorSDKException {
		// The same validation applies when the prompt is attached to a fragment instead of an
		// activity.
		InputValidator.validateListenerAndActivity(listener, fragment);
		BiometryVerificationManager.getInstance().startVerification(listener, fragment, params);
    }

    /**
	 * Stop user biometry verification
	 */
	public static void stopUserBiometryVerification() {
		BiometryVerificationManager.getInstance().stopVerification();
    }

    /**
	 * Initiate a biometry change detection
	 * @param context the application context
	 * @throws BiometricSensorSDKException thrown when underlying library has an internal error
	 */
	public static void initiateBiometryChangeDetection(Context context) throws BiometricSensorSDKException {
		// Initiate biometry change detection only if biometry is usable
		if (BiometryAvailability.isUsable(context)) {
			// When biometry is not usable, nothing is initiated and no exception is raised.
			try {
				BiometryChangeDetector.initiate();
			} catch (GeneralSecurityException | IOException e) {
				// Security and I/O failures are reported as -5200; the original exception is not
				// attached here.
				throw new BiometricSensorSDKException(-5200);
			}
		}
    }

    /**
	 * Check if the biometry has changed since the last biometry change detection initiation
	 * @return true if biometry has changed, false otherwise
	 * @throws BiometricSensorSDKException thrown when underlying library has an internal error
	 */
	public static boolean isBiometryChanged() throws BiometricSensorSDKException {
		try {
			return BiometryChangeDetector.isChanged();
		} catch (GeneralSecurityException | IOException e) {
			// Security and I/O failures are reported as -5200 with the cause kept.
			throw new BiometricSensorSDKException(-5200, e);
		}
    }
}
