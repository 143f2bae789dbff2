/*
 * Detects a change in enrolled biometry through a keystore key bound to that enrolment. initiate
 * must run first, while biometry is enrolled; before that, isChanged reports false. The two
 * methods share only the alias. Each initiate replaces the key, so it also starts a new baseline.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Biometry change detection with the Android keystore: a key that a new biometric enrolment invalidates is
 * made at initiation; the biometry has changed when that key can no longer be used.
 */
public final class BiometryChangeDetector {

	private static final String KEYSTORE = "AndroidKeyStore";
	private static final String ALIAS = "biometricsensor_change_detection";
	private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

	private BiometryChangeDetector() {
	}

	/**
	 * Makes a new key under the alias, replacing the one of an earlier initiation. Needs enrolled biometry.
	 */
	public static void initiate() throws GeneralSecurityException, IOException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
		// With user authentication required and invalidation by enrolment on, the keystore
		// invalidates this key when biometry is newly enrolled or all of it is removed.
		keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				.setUserAuthenticationRequired(true)
				.setInvalidatedByBiometricEnrollment(true)
				.build());
		keyGenerator.generateKey();
	}

	/**
	 * False when nothing was initiated.
	 */
	public static boolean isChanged() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
		// The Android keystore is loaded with a null parameter, because it reads from no stream.
		keyStore.load(null);
		Key key = keyStore.getKey(ALIAS, null);
		// No key under the alias means no baseline, which is reported as unchanged.
		if (key == null)
			return false;
		try {
			// Only init is needed, because an invalidated key already throws there. Other
			// exceptions from init are not caught and reach the caller instead of counting as a
			// change.
			Cipher.getInstance(TRANSFORMATION).init(Cipher.ENCRYPT_MODE, key);
			return false;
		} catch (KeyPermanentlyInvalidatedException e) {
			return true;
		}
	}
}
