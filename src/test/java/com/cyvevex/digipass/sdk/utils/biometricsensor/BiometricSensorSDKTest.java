/*
 * Drives BiometricSensorSDK's biometric prompt and fingerprint paths under Robolectric,
 * controlling the platform through shadow managers and prompts. Each listener callback appends a
 * short tag to the shared events list, so one list comparison checks both which callbacks fired
 * and in what order. Prompt display and results are posted to the main looper, so tests call
 * idle() after starting or completing a verification and before reading the prompt or the events.
 * The SDK is driven through static calls, so tearDown stops both kinds of verification and removes
 * the keystore provider before the next test.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvevex.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * Deprecation warnings are suppressed because the fingerprint path is built on FingerprintManager,
 * which the platform deprecates.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class BiometricSensorSDKTest {
	/**
	 * The shadows are configured through this application's system services, and it is also the
	 * context passed to the availability checks.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new test object for each test method, so this list starts empty in every
	 * test.
	 */
	private final List<String> events = new ArrayList<>();

	/**
	 * A failure records the text the SDK hands over, which lets a test check that the params'
	 * authentication-failed text reaches the listener; an error records only its code, never its
	 * message.
	 */
	private final BiometricSensorSDKScanListener scan = new BiometricSensorSDKScanListener() {
		@Override public void onBiometryScanSucceeded() { events.add("ok"); }
		@Override public void onBiometryScanFailed(String text) { events.add("failed:" + text); }
		@Override public void onBiometryScanCancelled() { events.add("cancel"); }
		@Override public void onBiometryScanError(int code, CharSequence message) { events.add("error:" + code); }
	};

	/**
	 * Uses the same tags as the scan listener, except that a failure carries no text, so both
	 * paths compare against the same literals.
	 */
	private final BiometricSensorSDKListener fingerprint = new BiometricSensorSDKListener() {
		@Override public void onFingerprintSuccess() { events.add("ok"); }
		@Override public void onFingerprintFailure() { events.add("failed"); }
		@Override public void onFingerprintCancel() { events.add("cancel"); }
		@Override public void onFingerprintError(int code, CharSequence message) { events.add("error:" + code); }
	};

	/**
	 * A verification still running would make the next test's first verify fail with -5209, as
	 * verificationErrorsCancelAndStop shows for a second start.
	 */
	@After
	public void tearDown() {
		BiometricSensorSDK.stopUserBiometryVerification();
		BiometricSensorSDK.stopUserFingerprintVerification();
		Security.removeProvider("AndroidKeyStore");
	}

	/**
	 * True makes the shadow BiometricManager report that biometrics can authenticate, and false
	 * that they cannot; tests set it before availability checks and before starting prompts.
	 */
	private void biometry(boolean enrolled) {
		ShadowBiometricManager manager = Shadow.extract(app.getSystemService(BiometricManager.class));
		manager.setCanAuthenticate(enrolled);
	}

	/**
	 * With hardware present but a count of 0, isUserFingerprintUsable is false; the shadow is
	 * returned so a test can later change the count or the hardware flag, or make authentication
	 * succeed or fail.
	 */
	private ShadowFingerprintManager fingerprintReader(boolean hardware, int fingerprints) {
		ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
		reader.setIsHardwareDetected(hardware);
		reader.setDefaultFingerprints(fingerprints);
		return reader;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() takes the activity through create, start and resume, so the prompt has a resumed
	 * host.
	 */
	private static FragmentActivity activity() {
		return Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/**
	 * Returns 0 when nothing is thrown, which the tests never expect, since every checked code is
	 * negative; any other exception propagates and fails the test.
	 */
	private static int code(ThrowingCall call) {
		try {
			call.run();
			return 0;
		} catch (BiometricSensorSDKException e) {
			return e.getErrorCode();
		}
	}

	/**
	 * Needed because the lambdas call methods that declare the checked
	 * BiometricSensorSDKException, which Runnable cannot throw.
	 */
	private interface ThrowingCall {
		void run() throws BiometricSensorSDKException;
	}

	@Test
	public void biometryAvailabilityFollowsTheDevice() throws Exception {
		biometry(false);
		assertFalse(BiometricSensorSDK.isUserBiometrySupportedByPlatform(app));
		assertFalse(BiometricSensorSDK.isUserBiometryUsable(app));
		biometry(true);
		assertTrue(BiometricSensorSDK.isUserBiometrySupportedByPlatform(app));
		assertTrue(BiometricSensorSDK.isUserBiometryUsable(app));
		// a failure of the platform is an internal error
		assertEquals(-5200, code(() -> BiometricSensorSDK.isUserBiometryUsable(null)));
		// A null context given to the fingerprint support check yields the same code as a null
		// context given to the biometry check.
		assertEquals(-5200, code(() -> BiometricSensorSDK.isUserFingerprintSupportedByPlatform(null)));
	}

	/**
	 * A failed try does not end the session, since the success that follows still reaches the
	 * listener, and the failure callback carries the params' failed text rather than any text from
	 * the platform.
	 */
	@Test
	public void verifyWithActivityShowsTextsAndReportsTries() throws Exception {
		biometry(true);
		BiometricSensorSDKParams params = new BiometricSensorSDKParams.Builder().setTitle("Sign in")
				.setSubtitle("Bank").setDescription("Touch the sensor").setNegativeButtonText("Later")
				.setAuthenticationFailedText("Not you").create();
		BiometricSensorSDK.verifyUserBiometry(scan, activity(), params);
		idle();
		// The shadow exposes the framework prompt that was actually built, so the texts are
		// checked as the platform would show them.
		android.hardware.biometrics.BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
		assertEquals("Sign in", prompt.getTitle().toString());
		assertEquals("Bank", prompt.getSubtitle().toString());
		assertEquals("Touch the sensor", prompt.getDescription().toString());
		assertEquals("Later", prompt.getNegativeButtonText().toString());
		// This reports one rejected try but leaves the session open for the success on the next
		// line.
		ShadowBiometricPrompt.failCurrentSessionOnce();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		idle();
		assertEquals(List.of("failed:Not you", "ok"), events);
	}

	/**
	 * The params carry no texts at all, and the host is a fragment rather than an activity.
	 */
	@Test
	public void verifyWithFragmentReportsTheNegativeButton() throws Exception {
		biometry(true);
		FragmentActivity host = activity();
		Fragment fragment = new Fragment();
		host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
		BiometricSensorSDK.verifyUserBiometry(scan, fragment, new BiometricSensorSDKParams.Builder().create());
		idle();
		// The framework prompt keeps its negative-button info in a private field; calling that
		// listener directly is what a tap on the button would trigger.
		Object negative = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
		DialogInterface.OnClickListener button = ReflectionHelpers.getField(negative, "listener");
		button.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		idle();
		// A tap on the negative button reaches the listener as a cancel, not as an error.
		assertEquals(List.of("cancel"), events);
	}

	@Test
	public void verificationErrorsCancelAndStop() throws Exception {
		biometry(true);
		FragmentActivity activity = activity();
		BiometricSensorSDKParams params = new BiometricSensorSDKParams.Builder().create();
		// The cast selects the activity overload; a bare null would fit both the activity and the
		// fragment overloads.
		assertEquals(-5205, code(() -> BiometricSensorSDK.verifyUserBiometry(scan, (FragmentActivity) null, params)));
		assertEquals(-5206, code(() -> BiometricSensorSDK.verifyUserBiometry(null, activity, params)));
		assertEquals(-5205, code(() -> BiometricSensorSDK.verifyUserBiometry(scan, new Fragment(), params)));

		BiometricSensorSDK.verifyUserBiometry(scan, activity, params);
		idle();
		// While a prompt is shown, a second start is refused with -5209, and the first session
		// keeps running, because its cancel is still recorded below.
		assertEquals(-5209, code(() -> BiometricSensorSDK.verifyUserBiometry(scan, activity, params)));
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "back");
		idle();
		BiometricSensorSDK.verifyUserBiometry(scan, activity, params);
		idle();
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "locked");
		idle();
		assertEquals(List.of("cancel", "error:" + BiometricPrompt.ERROR_LOCKOUT), events);

		// stop closes the prompt without a callback, and a new verification can start
		BiometricSensorSDK.verifyUserBiometry(scan, activity, params);
		idle();
		BiometricSensorSDK.stopUserBiometryVerification();
		idle();
		assertNull(ShadowBiometricPrompt.getCurrentPrompt());
		BiometricSensorSDK.verifyUserBiometry(scan, activity, params);
		idle();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		idle();
		assertEquals(List.of("cancel", "error:" + BiometricPrompt.ERROR_LOCKOUT, "ok"), events);
	}

	/**
	 * Destroying the activity that hosted a running verification frees the SDK, so another
	 * activity can start one without -5209, and the abandoned session adds no event.
	 */
	@Test
	public void destroyedScreenEndsItsVerification() throws Exception {
		biometry(true);
		BiometricSensorSDKParams params = new BiometricSensorSDKParams.Builder().create();
		ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
		BiometricSensorSDK.verifyUserBiometry(scan, screen.get(), params);
		idle();
		// The activity is taken through its lifecycle in order; calling destroy() alone would skip
		// pause and stop.
		screen.pause().stop().destroy();
		BiometricSensorSDK.verifyUserBiometry(scan, activity(), params);
		idle();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		idle();
		assertEquals(List.of("ok"), events);
	}

	@Test
	public void rejectedParamsTextKeepsTheOldOne() throws Exception {
		BiometricSensorSDKParams.Builder builder = new BiometricSensorSDKParams.Builder().setTitle("Sign in");
		// A title of only whitespace is rejected, and the builder keeps "Sign in"; the setters
		// throw instead of returning the builder.
		assertEquals(-5210, code(() -> builder.setTitle(" ")));
		// A null subtitle is rejected as well, and because none was set before, create() leaves
		// the subtitle null.
		assertEquals(-5210, code(() -> builder.setSubtitle(null)));
		BiometricSensorSDKParams params = builder.create();
		assertEquals("Sign in", params.getTitle());
		assertNull(params.getSubtitle());
	}

	/**
	 * The comparison the SDK makes depends on keys in the AndroidKeyStore provider, so the
	 * provider is installed first.
	 */
	@Test
	public void biometryChangeDetection() throws Exception {
		AndroidKeyStoreProvider.install();
		biometry(true);
		// Before any initiate there is nothing to compare against, so no change is reported.
		assertFalse(BiometricSensorSDK.isBiometryChanged());
		BiometricSensorSDK.initiateBiometryChangeDetection(app);
		assertFalse(BiometricSensorSDK.isBiometryChanged());
		// Enrolling a new biometric after initiate is what turns isBiometryChanged to true.
		AndroidKeyStoreProvider.enrollNewBiometric();
		assertTrue(BiometricSensorSDK.isBiometryChanged());
		// not usable: nothing is initiated, the old key stays
		biometry(false);
		BiometricSensorSDK.initiateBiometryChangeDetection(app);
		assertTrue(BiometricSensorSDK.isBiometryChanged());
		biometry(true);
		// Initiating again while biometrics are usable replaces the old key, and with it the
		// reported change.
		BiometricSensorSDK.initiateBiometryChangeDetection(app);
		assertFalse(BiometricSensorSDK.isBiometryChanged());
	}

	@Test
	public void fingerprintVerificationWithDialog() throws Exception {
		ShadowFingerprintManager reader = fingerprintReader(true, 1);
		// Without USE_FINGERPRINT, verification is refused with -5208, as
		// fingerprintChecksInOrderAndStop shows.
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		assertTrue(BiometricSensorSDK.isUserFingerprintSupportedByPlatform(app));
		assertTrue(BiometricSensorSDK.isUserFingerprintUsable(app));
		FragmentActivity activity = activity();

		BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity,
				new BiometricSensorSDKDialogParams("Sign in", "Touch the reader", "Stop"));
		// The dialog is shown synchronously, so no idle() is needed before it is read.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sign in", shadowOf(dialog).getTitle().toString());
		assertEquals("Touch the reader", shadowOf(dialog).getMessage().toString());
		assertEquals("Stop", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// One rejected finger leaves the dialog open; the success closes it once the looper has
		// run.
		reader.authenticationFails();
		reader.authenticationSucceeds();
		idle();
		assertFalse(dialog.isShowing());

		BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity,
				new BiometricSensorSDKDialogParams("Sign in", "Touch the reader", "Stop"));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of("failed", "ok", "cancel"), events);
	}

	@Test
	public void fingerprintChecksInOrderAndStop() throws Exception {
		ShadowFingerprintManager reader = fingerprintReader(true, 0);
		FragmentActivity activity = activity();
		// With both the listener and the activity null, the activity's code -5205 wins over the
		// listener's -5206, so the host is checked first.
		assertEquals(-5205, code(() -> BiometricSensorSDK.verifyUserFingerprint(null, null)));
		assertEquals(-5206, code(() -> BiometricSensorSDK.verifyUserFingerprint(null, activity)));
		// The permission check comes before the enrolled-fingerprint check, because the count is
		// still 0 here.
		assertEquals(-5208, code(() -> BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity)));
		shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		assertFalse(BiometricSensorSDK.isUserFingerprintUsable(app));
		// With the permission granted but no fingerprints enrolled, both the usable check and
		// verify fail.
		assertEquals(-5207, code(() -> BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity)));
		reader.setDefaultFingerprints(1);
		assertEquals(-5204, code(() -> BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity, null)));

		BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity);
		// A running verification is reported as -5209 even with null params, so that check comes
		// before the params check.
		assertEquals(-5209, code(() -> BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity, null)));
		BiometricSensorSDK.stopUserFingerprintVerification();
		BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity);
		reader.authenticationSucceeds();
		idle();
		assertEquals(List.of("ok"), events);

		// Losing the hardware yields the same -5207 as having no enrolled fingerprints.
		reader.setIsHardwareDetected(false);
		assertFalse(BiometricSensorSDK.isUserFingerprintSupportedByPlatform(app));
		assertEquals(-5207, code(() -> BiometricSensorSDK.verifyUserFingerprint(fingerprint, activity)));
	}
}
