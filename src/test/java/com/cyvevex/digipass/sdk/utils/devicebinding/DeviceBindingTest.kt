/*
 * Exercises device-binding fingerprints: every FingerprintType hashed with a salt,
 * DeviceBindingSDK's flag-driven and direct entry points, keystore failures, fingerprints gated by
 * a biometric prompt, and exception messages. setUp gives each test a device with a fixed Android
 * ID and serial, a freshly installed keystore and no shared preferences, and device() can switch
 * to another identity partway through a test. A fingerprint is expected to be 64 uppercase hex
 * digits, stable for the same salt and identity, and different when either changes. For biometric
 * success, tests hand the prompt's callback a result whose CryptoObject holds a Mac over the
 * single keystore key.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding

import android.Manifest
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import android.security.KeyStoreException
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBinding.FingerprintType
import com.cyvevex.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.ProviderException
import java.security.Security
import javax.crypto.Mac
import android.hardware.biometrics.BiometricPrompt as FrameworkPrompt

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class DeviceBindingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val salt = "s".repeat(DeviceBinding.MINIMUM_SALT_LENGTH)
    private val otherSalt = "t".repeat(DeviceBinding.MINIMUM_SALT_LENGTH)
    /**
     * Holds String fingerprints from successes and Int error codes from failures, in arrival
     * order, hence the element type Any.
     */
    private val results = mutableListOf<Any>()
    private val callback = object : DeviceBindingBiometricAuthenticationCallback {
        override fun onAuthenticationSucceeded(fingerprint: String) { results += fingerprint }
        override fun onAuthenticationFailed(exception: DeviceBindingSDKException) { results += exception.errorCode }
    }

    @Before fun setUp() {
        // The permission is granted for every test; getDeviceFingerprintHashesIdSerialAndSalt
        // denies it to get PERMISSION_DENIED.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        device("a1b2c3d4e5f60718", "SER-1")
    }

    /** A device with these identifiers, an empty keystore and no app data. */
    private fun device(androidId: String, serial: String?) {
        AndroidKeyStoreProvider.install()
        // nameWithoutExtension turns each preference file name into the name that
        // deleteSharedPreferences expects.
        File(app.dataDir, "shared_prefs").listFiles()?.forEach { app.deleteSharedPreferences(it.nameWithoutExtension) }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        ShadowBuild.setSerial(serial)
    }

    /**
     * fail throws AssertionError, so the trailing return only satisfies the Int return type.
     */
    private fun code(block: () -> Unit): Int {
        try {
            block()
        } catch (e: DeviceBindingSDKException) {
            return e.errorCode
        }
        fail("no DeviceBindingSDKException")
        return 0
    }

    /**
     * This is uppercase hex, two digits per byte, so a digest of 32 bytes gives the 64 characters
     * that the fingerprint format checks expect.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }

    /**
     * The salt defaults to the minimum-length one; an explicit null passes no salt at all.
     */
    private fun fingerprint(type: FingerprintType, s: String? = salt) =
        DeviceBinding.createDeviceBinding(app, type).fingerprint(s)

    @Test fun fingerprintOfEachType() {
        for (type in FingerprintType.values()) {
            // The identity is reset at the start of each pass, so every type begins from the same
            // identifiers and an empty keystore.
            device("a1b2c3d4e5f60718", "SER-1")
            val first = fingerprint(type)
            assertTrue(first, first.matches(Regex("[0-9A-F]{64}")))
            assertEquals(type.name, first, fingerprint(type))
            assertNotEquals(type.name, first, fingerprint(type, otherSalt))
            // A null salt is accepted and changes the result, while a non-null salt one character
            // too short is rejected.
            assertNotEquals(type.name, first, fingerprint(type, null))
            assertEquals(type.name, DeviceBindingSDKErrorCodes.SALT_TOO_SHORT, code { fingerprint(type, salt.drop(1)) })
            // A new Android ID and serial, together with a fresh keystore, change the fingerprint
            // of every type.
            device("0f1e2d3c4b5a6978", "SER-2")
            assertNotEquals(type.name, first, fingerprint(type))
        }
    }

    @Test fun getFingerprintFollowsFlagPrecedence() {
        fun params(androidId: Boolean, serial: Boolean, hardware: Boolean, s: String? = salt) =
            DeviceBindingSDKParams(s, app).apply { useAndroidId(androidId); useSerial(serial); useHardware(hardware) }

        // With every flag set, the result matches SERIAL_WITH_ANDROID_ID. Serial alone gives
        // SERIAL, Android ID alone gives ANDROID_ID, and HARDWARE is used only when neither
        // identifier flag is set, because useHardware is true in all four calls.
        assertEquals(fingerprint(FingerprintType.SERIAL_WITH_ANDROID_ID),
            DeviceBindingSDK.getFingerprint(params(true, true, true)))
        assertEquals(fingerprint(FingerprintType.SERIAL), DeviceBindingSDK.getFingerprint(params(false, true, true)))
        assertEquals(fingerprint(FingerprintType.ANDROID_ID), DeviceBindingSDK.getFingerprint(params(true, false, true)))
        assertEquals(fingerprint(FingerprintType.HARDWARE), DeviceBindingSDK.getFingerprint(params(false, false, true)))

        assertEquals(DeviceBindingSDKErrorCodes.UNIQUE_DATA_UNDEFINED,
            code { DeviceBindingSDK.getFingerprint(params(false, false, false)) })
        assertEquals(DeviceBindingSDKErrorCodes.PARAMETERS_NULL, code { DeviceBindingSDK.getFingerprint(null) })
        // With both the salt and the context null, the context error is the one reported, so the
        // context is checked first.
        assertEquals(DeviceBindingSDKErrorCodes.CONTEXT_NULL,
            code { DeviceBindingSDK.getFingerprint(DeviceBindingSDKParams(null, null)) })
        // This entry point refuses a null salt, although fingerprint(type, null) accepts one.
        assertEquals(DeviceBindingSDKErrorCodes.SALT_NULL,
            code { DeviceBindingSDK.getFingerprint(params(true, false, false, null)) })
    }

    @Test fun getDeviceFingerprintHashesIdSerialAndSalt() {
        // The result is the SHA-256 of the Android ID, the serial and the salt joined in that
        // order, with no separator.
        assertEquals(sha256("a1b2c3d4e5f60718SER-1salt"), DeviceBindingSDK.getDeviceFingerprint("salt", app))
        // With a salt of full length, the result equals the SERIAL_WITH_ANDROID_ID fingerprint.
        assertEquals(fingerprint(FingerprintType.SERIAL_WITH_ANDROID_ID), DeviceBindingSDK.getDeviceFingerprint(salt, app))
        ShadowBuild.setSerial(null)
        // With both the serial and the salt null, the hashed text is the Android ID followed by a
        // single "null".
        assertEquals(sha256("a1b2c3d4e5f60718null"), DeviceBindingSDK.getDeviceFingerprint(null, app))

        assertEquals(DeviceBindingSDKErrorCodes.CONTEXT_NULL, code { DeviceBindingSDK.getDeviceFingerprint("salt", null) })
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(DeviceBindingSDKErrorCodes.PERMISSION_DENIED,
            code { DeviceBindingSDK.getDeviceFingerprint("salt", app) })
    }

    @Test fun keystoreFaultsGiveTheirCodes() {
        // Without the AndroidKeyStore provider, HARDWARE fails at HMAC key generation, and SERIAL
        // fails while sealing the serial.
        Security.removeProvider("AndroidKeyStore")
        assertEquals(DeviceBindingSDKErrorCodes.HMAC_KEYGEN_ERROR, code { fingerprint(FingerprintType.HARDWARE) })
        assertEquals(DeviceBindingSDKErrorCodes.LEGACY_ENCRYPTION_ERROR, code { fingerprint(FingerprintType.SERIAL) })

        // app data restored onto a device whose keystore lacks the key that sealed the serial
        AndroidKeyStoreProvider.install()
        fingerprint(FingerprintType.SERIAL)
        AndroidKeyStoreProvider.install()
        assertEquals(DeviceBindingSDKErrorCodes.LEGACY_DECRYPTION_ERROR, code { fingerprint(FingerprintType.SERIAL) })

        // HARDWARE needs StrongBox, while HARDWARE_WITH_TEE still succeeds without it.
        AndroidKeyStoreProvider.strongBox = false
        assertEquals(DeviceBindingSDKErrorCodes.STRONGBOX_UNAVAILABLE, code { fingerprint(FingerprintType.HARDWARE) })
        fingerprint(FingerprintType.HARDWARE_WITH_TEE)
    }

    private fun activity(biometrics: Boolean): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The flag is set on the BiometricManager obtained from the activity itself.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(biometrics)
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The sensor accepts the user: the prompt's session gets a result carrying the keystore key's HMAC. */
    private fun authenticate() {
        // single() fails if the binding created no key or more than one.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val mac = Mac.getInstance("HmacSHA256").apply { init(store.getKey(store.aliases().toList().single(), null)) }
        // The shadow keeps the open session in a private static field, and the session holds the
        // framework callback that the prompt registered.
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        val cb = ReflectionHelpers.getField<FrameworkPrompt.AuthenticationCallback>(session, "callback")
        // AuthenticationResult has no public constructor, so it is built by reflection around a
        // CryptoObject wrapping the Mac and a biometric result type.
        val result = ReflectionHelpers.callConstructor(FrameworkPrompt.AuthenticationResult::class.java,
            ClassParameter.from(FrameworkPrompt.CryptoObject::class.java, FrameworkPrompt.CryptoObject(mac)),
            ClassParameter.from(Int::class.javaPrimitiveType, FrameworkPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        // The session is cleared before the callback runs, so the next fingerprint call in a loop
        // finds no session still open.
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt::class.java, "currentAuthenticateSession", null)
        cb.onAuthenticationSucceeded(result)
        idle()
    }

    /**
     * Every run needs its own authentication; the same salt twice gives the same fingerprint, and
     * the other salt gives a different one.
     */
    @Test fun fingerprintAfterBiometricAuthentication() {
        val binding = DeviceBindingWithBiometrics.createDeviceBindingWithBiometrics(activity(true))
        for (s in listOf(salt, salt, otherSalt)) {
            binding.fingerprint(s, callback, invalidateByBiometricEnrollment = true, fallbackOnDeviceCredential = false)
            idle()
            authenticate()
        }
        assertEquals(3, results.size)
        assertTrue(results[0].toString(), results[0].toString().matches(Regex("[0-9A-F]{64}")))
        assertEquals(results[0], results[1])
        assertNotEquals(results[0], results[2])
    }

    @Test fun biometricFailuresGiveTheirCodes() {
        // When biometrics cannot authenticate, the error is thrown by the call itself rather than
        // passed to the callback.
        assertEquals(DeviceBindingSDKErrorCodes.BIOMETRIC_NO_HARDWARE_ERROR, code {
            DeviceBindingWithBiometrics.createDeviceBindingWithBiometrics(activity(false))
                .fingerprint(salt, callback, true, false)
        })

        val binding = DeviceBindingWithBiometrics.createDeviceBindingWithBiometrics(activity(true))
        // ERROR_USER_CANCELED arrives as AUTHENTICATION_CANCELLED and ERROR_NO_BIOMETRICS as
        // BIOMETRIC_AUTH_NOT_ENROLLED_ERROR, both through the callback.
        for (error in listOf(BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NO_BIOMETRICS)) {
            binding.fingerprint(salt, callback, true, false)
            idle()
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "error $error")
            idle()
        }
        // a success whose result carries no authorized key
        binding.fingerprint(salt, callback, true, false)
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(listOf<Any>(DeviceBindingSDKErrorCodes.AUTHENTICATION_CANCELLED,
            DeviceBindingSDKErrorCodes.BIOMETRIC_AUTH_NOT_ENROLLED_ERROR,
            DeviceBindingSDKErrorCodes.USER_NOT_AUTHENTICATED), results)

        // With invalidateByBiometricEnrollment true, a new enrollment makes the next call throw
        // BIOMETRIC_KEY_INVALIDATED before any prompt is shown.
        AndroidKeyStoreProvider.enrollNewBiometric()
        assertEquals(DeviceBindingSDKErrorCodes.BIOMETRIC_KEY_INVALIDATED,
            code { binding.fingerprint(salt, callback, true, false) })
    }

    /**
     * When there is a cause, the message gives the code, then the numeric code of the
     * KeyStoreException found as the cause's cause, then the cause; without a cause it is only the
     * prefix and the code.
     */
    @Test fun messageCarriesKeystoreCode() {
        val keystore = KeyStoreException(7, "key not found")
        val e = DeviceBindingSDKException(DeviceBindingSDKErrorCodes.KEYSTORE_FAILURE, ProviderException(keystore))
        assertTrue(e.message, e.message.startsWith(
            "Device Binding error -4418 (internal Keystore code: ${keystore.numericErrorCode}) - java.security.ProviderException"))
        assertEquals("Device Binding error -4401", DeviceBindingSDKException(DeviceBindingSDKErrorCodes.CONTEXT_NULL).message)
    }
}
