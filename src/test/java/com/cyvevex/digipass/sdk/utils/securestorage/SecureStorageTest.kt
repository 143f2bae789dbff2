/*
 * Exercises SecureStorage under Robolectric against a stub AndroidKeyStore provider, which setUp
 * installs again before every test. Each test opens a store through create, whose Init callback
 * keeps either the storage or the error code. The tests then check in-memory entries, the file
 * written under filesDir, reading that file back, deletion and the biometric write path. Failures
 * are compared as SecureStorageSDKErrorCodes values, taken from Init.error or caught as
 * SecureStorageSDKException by code. Biometric tests must run in this order: start the prompt,
 * idle the main looper, then call authenticate to answer it.
 */
package com.cyvevex.digipass.sdk.utils.securestorage

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKErrorCodes as Codes
import com.cyvevex.digipass.sdk.utils.securestorage.biometrics.BiometricWriteProtectionSettings
import com.cyvevex.digipass.sdk.utils.securestorage.biometrics.SecureStorageBiometricWriteCallback
import com.cyvevex.digipass.sdk.utils.securestorage.initialization.SecureStorageInitCallback
import com.cyvevex.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.security.Security
import java.time.Duration
import android.hardware.biometrics.BiometricPrompt as FrameworkPrompt

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Callback outcomes in arrival order. Tests compare the whole list, so both which callback
     * fired and how many times are checked.
     */
    private val events = mutableListOf<String>()
    /**
     * Shared by every biometric write in a test. Failures keep their error code so the expected
     * string can be built from Codes.
     */
    private val writeCallback = object : SecureStorageBiometricWriteCallback {
        override fun onWriteSuccess() { events += "written" }
        override fun onWriteCanceled() { events += "canceled" }
        override fun onWriteFailed(exception: SecureStorageSDKException) { events += "failed ${exception.errorCode}" }
    }

    /**
     * Keeps only the latest outcome. storage stays null until onInitSuccess, so null after create
     * means init failed or is still waiting on a prompt. The settings passed in are returned to
     * the SDK through biometricProtectionSettings, and null means no prompt.
     */
    class Init(private val settings: BiometricWriteProtectionSettings?) : SecureStorageInitCallback {
        var storage: SecureStorage? = null
        var error: Int? = null
        override fun onInitSuccess(secureStorage: SecureStorage) { storage = secureStorage }
        override fun onInitFailed(exception: SecureStorageSDKException) { error = exception.errorCode }
        override fun biometricProtectionSettings() = settings
    }

    @Before fun setUp() = AndroidKeyStoreProvider.install()

    /**
     * Returns the callback right after createSecureStorage. For a store without biometric settings
     * the result is already set, which is why tests read storage!! at once.
     */
    private fun create(name: String = "wallet", fingerprint: String? = "fp", iterations: Int = ITERATIONS, settings: BiometricWriteProtectionSettings? = null) =
        Init(settings).also { SecureStorage.createSecureStorage(name, fingerprint, iterations, context, it) }

    /**
     * Yields the error code when the call throws SecureStorageSDKException and null when it
     * completes. Any other exception propagates and fails the test.
     */
    private fun code(call: () -> Unit): Int? = try {
        call()
        null
    } catch (e: SecureStorageSDKException) {
        e.errorCode
    }

    /**
     * single throws unless exactly one file name starts with the store name plus a dot, so every
     * use also checks that one file backs the store.
     */
    private fun file(name: String) = context.filesDir.listFiles()!!.single { it.name.startsWith("$name.") }

    /**
     * Runs the tasks already queued on the main looper. The prompt and the SDK callbacks are
     * delivered through it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The shadow BiometricManager reports that strong biometrics can authenticate.
     * biometricOutcomes later turns both settings off to reach the no-hardware error.
     */
    private fun biometricActivity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also {
        Shadow.extract<ShadowBiometricManager>(it.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    /**
     * A timeout of 0 is rejected as INVALID_TIMEOUT_VALUE. With 5, biometricOutcomes lets the
     * prompt expire.
     */
    private fun settings(activity: FragmentActivity?, timeout: Int = 30) = BiometricWriteProtectionSettings(activity, "Protect", "Cancel", timeout)

    /** Robolectric's own success passes no CryptoObject: hand the prompt's cipher back as the sensor would. */
    private fun authenticate(activity: FragmentActivity) {
        // Lets the prompt fragment start and register its session with ShadowBiometricPrompt
        // before that session is read.
        idle()
        // Reads the CryptoObject the SDK gave the prompt from androidx's view model, so the
        // success result carries the cipher the SDK prepared.
        val crypto = ReflectionHelpers.callInstanceMethod<BiometricPrompt.CryptoObject>(ViewModelProvider(activity)[BiometricViewModel::class.java], "getCryptoObject")
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        // The static session is cleared before its callback runs, so ShadowBiometricPrompt holds
        // no session once this prompt is answered.
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt::class.java, "currentAuthenticateSession", null)
        // Builds the framework AuthenticationResult by reflection, with a CryptoObject wrapping
        // that same cipher and the biometric result type. androidx then forwards it to the SDK's
        // own callback.
        ReflectionHelpers.getField<FrameworkPrompt.AuthenticationCallback>(session, "callback").onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(FrameworkPrompt.AuthenticationResult::class.java,
                from(FrameworkPrompt.CryptoObject::class.java, FrameworkPrompt.CryptoObject(crypto.cipher!!)),
                from(Int::class.javaPrimitiveType, FrameworkPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)))
        // Delivers the posted success to the SDK, which then finishes the pending write or init.
        idle()
    }

    @Test fun createPutGetRemove() {
        val storage = create().storage!!
        assertEquals("wallet", storage.getKeyName())
        storage.putString("name", "Ann")
        storage.putBytes("seed", byteArrayOf(1, 2, 3))
        assertEquals("Ann", storage.getString("name"))
        assertArrayEquals(byteArrayOf(1, 2, 3), storage.getBytes("seed"))
        // ISO-8859-1 maps every byte to one char, so the check scans the raw stored bytes for the
        // plaintext without losing any sequence.
        assertFalse(String(storage.stringsMap.getValue("name").encryptedData, Charsets.ISO_8859_1).contains("Ann"))
        assertTrue(storage.contains("seed"))
        // Strings and bytes are counted together: one of each gives 2.
        assertEquals(2, storage.size())
        assertEquals("Ann", storage.getAll()["name"])
        storage.remove("seed")
        assertFalse(storage.contains("seed"))
        storage.clear()
        assertEquals(0, storage.size())
    }

    @Test fun writeThenReadBack() {
        create().storage!!.apply {
            putString("name", "Ann")
            putBytes("seed", byteArrayOf(1, 2, 3))
            // Only write persists. Before it, all entries live in the in-memory store.
            write("fp", ITERATIONS, context)
        }
        val again = create().storage!!
        assertEquals("Ann", again.getString("name"))
        assertArrayEquals(byteArrayOf(1, 2, 3), again.getBytes("seed"))
        // The same file opened with another fingerprint fails as UNREADABLE_STORAGE instead of
        // yielding other data.
        assertEquals(Codes.UNREADABLE_STORAGE, create(fingerprint = "other").error)
        val data = file("wallet").readBytes()
        // Adding 1 always changes byte 40. The reopen then fails the integrity check as
        // STORAGE_CORRUPTED_HMAC_INCONSISTENT.
        data[40] = (data[40] + 1).toByte()
        file("wallet").writeBytes(data)
        assertEquals(Codes.STORAGE_CORRUPTED_HMAC_INCONSISTENT, create().error)
    }

    @Test fun biometryProtectedWrite() {
        val activity = biometricActivity()
        create().storage!!.apply {
            putString("pin", "1234")
            // Nothing is recorded yet. The write completes only after authenticate answers the
            // prompt.
            writeBiometryProtected("fp", ITERATIONS, settings(activity), writeCallback)
        }
        authenticate(activity)
        assertEquals(listOf("written"), events)
        // A file written with biometric protection cannot be opened without settings, because no
        // activity is there to show the prompt.
        assertEquals(Codes.INITIALIZATION_FRAGMENTACTIVITY_NULL, create().error)
        val reopened = create(settings = settings(activity))
        // With settings, init waits on the prompt, and storage is still null until authenticate
        // delivers it.
        assertNull(reopened.storage)
        authenticate(activity)
        assertEquals("1234", reopened.storage!!.getString("pin"))
    }

    @Suppress("DEPRECATION")
    @Test fun deleteRemovesFileAndKey() {
        create("a").storage!!.write("fp", ITERATIONS, context)
        SecureStorage.delete("a", context)
        assertTrue(context.filesDir.listFiles()!!.none { it.name.startsWith("a.") })
        // A second delete of the same name reports UNKNOWN_STORAGE. The same holds below for
        // instance delete and the deprecated SecureStorageSDK.delete.
        assertEquals(Codes.UNKNOWN_STORAGE, code { SecureStorage.delete("a", context) })
        create("b").storage!!.apply { write("fp", ITERATIONS, context) }.delete(context)
        assertEquals(Codes.UNKNOWN_STORAGE, code { SecureStorage.delete("b", context) })
        // Store "c" is never written, yet its first delete succeeds and its second fails, so
        // deletion does not depend on a file existing.
        create("c")
        SecureStorageSDK.delete("c", context)
        assertEquals(Codes.UNKNOWN_STORAGE, code { SecureStorageSDK.delete("c", context) })
        // The null context is rejected as CONTEXT_NULL even though "a" has already been deleted.
        assertEquals(Codes.CONTEXT_NULL, code { SecureStorage.delete("a", null) })
    }

    @Suppress("DEPRECATION")
    @Test fun deprecatedInit() {
        // The deprecated init returns the store directly and throws on failure. A null fingerprint
        // works for both write and read.
        SecureStorageSDK.init("legacy", null, ITERATIONS, context).apply {
            putString("a", "b")
            write(null, ITERATIONS, context)
        }
        assertEquals("b", SecureStorageSDK.init("legacy", null, ITERATIONS, context).getString("a"))
        // A file written with a null fingerprint is unreadable when opened with "fp".
        assertEquals(Codes.UNREADABLE_STORAGE, code { SecureStorageSDK.init("legacy", "fp", ITERATIONS, context) })
    }

    @Test fun secureHardware() {
        val storage = create().storage!!
        assertTrue(storage.isSecureHardwareProtected())
        // isSecureHardwareProtected follows the stub's insideSecureHardware flag.
        AndroidKeyStoreProvider.insideSecureHardware = false
        assertFalse(storage.isSecureHardwareProtected())
        // The flag is restored before delete, so the final false comes from the deleted key and
        // not from the flag.
        AndroidKeyStoreProvider.insideSecureHardware = true
        storage.delete(context)
        assertFalse(storage.isSecureHardwareProtected())
    }

    @Test fun badInputs() {
        val storage = create().storage!!
        storage.putBytes("seed", byteArrayOf(1))
        // A bytes entry read through getString gives INCORRECT_GETTER.
        assertEquals(Codes.INCORRECT_GETTER, code { storage.getString("seed") })
        assertEquals(Codes.UNKNOWN_KEY, code { storage.getBytes("none") })
        assertEquals(Codes.UNKNOWN_KEY, code { storage.remove("none") })
        // Keys must be 1 to 100 characters long: empty and 101-character keys are rejected, and
        // contains checks the length too.
        assertEquals(Codes.KEY_INCORRECT_LENGTH, code { storage.putString("", "v") })
        assertEquals(Codes.KEY_INCORRECT_LENGTH, code { storage.contains("k".repeat(101)) })
        // A lone high surrogate key and a lone low surrogate value are not valid UTF-16, and each
        // hits its own format code.
        assertEquals(Codes.KEY_INCORRECT_FORMAT, code { storage.putBytes("\uD800", byteArrayOf()) })
        assertEquals(Codes.VALUE_INCORRECT_FORMAT, code { storage.putString("k", "\uDC00") })
        // An iteration count of 0 is rejected both by write and by create.
        assertEquals(Codes.ITERATION_COUNT_INCORRECT, code { storage.write("fp", 0, context) })
        assertEquals(Codes.ITERATION_COUNT_INCORRECT, create(iterations = 0).error)
        assertEquals(Codes.STORAGE_NAME_INCORRECT_LENGTH, create("").error)
        assertEquals(Codes.STORAGE_NAME_INCORRECT_LENGTH, create("n".repeat(101)).error)
        // Names follow the same 1 to 100 length rule as keys, and a path such as "../wallet" fails
        // the format check.
        assertEquals(Codes.STORAGE_NAME_INCORRECT_FORMAT, create("../wallet").error)
    }

    @Test fun unreadableStorageFiles() {
        create().storage!!.write("fp", ITERATIONS, context)
        val data = file("wallet").readBytes()
        // Changing only the first byte to 2 gives UNSUPPORTED_VERSION, so that byte is checked
        // before the HMAC.
        file("wallet").writeBytes(byteArrayOf(2) + data.copyOfRange(1, data.size))
        assertEquals(Codes.UNSUPPORTED_VERSION, create().error)
        // A file cut to its first 20 bytes is reported as an HMAC mismatch.
        file("wallet").writeBytes(data.copyOf(20))
        assertEquals(Codes.STORAGE_CORRUPTED_HMAC_INCONSISTENT, create().error)
        file("wallet").writeBytes(data)
        // The original file comes back, but a freshly installed provider no longer matches it,
        // giving STORAGE_CORRUPTED_KEY_CORRUPTED.
        AndroidKeyStoreProvider.install()
        assertEquals(Codes.STORAGE_CORRUPTED_KEY_CORRUPTED, create().error)
        Security.removeProvider("AndroidKeyStore")
        // With the provider removed, even a new store name fails as ERROR_ANDROID_KEY_STORE.
        assertEquals(Codes.ERROR_ANDROID_KEY_STORE, create("other").error)
    }

    @Test fun biometricOutcomes() {
        val activity = biometricActivity()
        val storage = create().storage!!
        // Invalid settings are thrown synchronously, before any prompt is shown.
        assertEquals(Codes.INITIALIZATION_FRAGMENTACTIVITY_NULL, code { storage.writeBiometryProtected("fp", ITERATIONS, settings(null), writeCallback) })
        assertEquals(Codes.INVALID_TIMEOUT_VALUE, code { storage.writeBiometryProtected("fp", ITERATIONS, settings(activity, 0), writeCallback) })
        storage.writeBiometryProtected("fp", ITERATIONS, settings(activity), writeCallback)
        idle()
        // The negative button ends the write through onWriteCanceled.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel")
        idle()
        storage.writeBiometryProtected("fp", ITERATIONS, settings(activity), writeCallback)
        idle()
        // A failed biometric attempt is reported as BIOMETRIC_AUTHENTICATION_FAILED.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        storage.writeBiometryProtected("fp", ITERATIONS, settings(activity, 5), writeCallback)
        // Advancing the clock by the 5-second timeout ends the prompt with
        // BIOMETRIC_AUTHENTICATION_ERROR.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("canceled", "failed ${Codes.BIOMETRIC_AUTHENTICATION_FAILED}", "failed ${Codes.BIOMETRIC_AUTHENTICATION_ERROR}"), events)
        // None of the three unfinished writes left a file behind.
        assertTrue(context.filesDir.listFiles()!!.none { it.name.startsWith("wallet.") })
        storage.writeBiometryProtected("fp", ITERATIONS, settings(activity), writeCallback)
        authenticate(activity)
        // Enrolling a new biometric in the stub makes the key from the successful write unusable,
        // so reopening reports BIOMETRIC_KEY_NOT_FOUND.
        AndroidKeyStoreProvider.enrollNewBiometric()
        assertEquals(Codes.BIOMETRIC_KEY_NOT_FOUND, create(settings = settings(activity)).error)
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(false)
            setAuthenticatorType(0)
        }
        // With no usable authenticator, the write throws at once instead of prompting.
        assertEquals(Codes.BIOMETRIC_NO_HARDWARE_ERROR, code { storage.writeBiometryProtected("fp", ITERATIONS, settings(activity), writeCallback) })
    }

    private companion object {
        const val ITERATIONS = 1000
    }
}
