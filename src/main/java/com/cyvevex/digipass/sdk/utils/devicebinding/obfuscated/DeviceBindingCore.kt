/*
 * Holds the work that every fingerprint type relies on, and owns their keystore keys and the
 * stored serial. The binding classes call checkSalt first, then either hash an identifier string
 * or ask for a keystore-backed HMAC. Keys are looked up by alias and created on first use in
 * hmacKey, and every failure is mapped to an SDK code through error. The real state lives in the
 * keystore and in a private preferences file, so the shared instance mainly holds one application
 * context.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBinding
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec

/**
 * The work every fingerprint type shares: salt rule, hashing, the kept serial and the keys of the
 * Android keystore. One instance per application.
 */
class DeviceBindingCore private constructor(private val context: Context) {

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val PREFERENCES = "devicebinding"
        private const val SERIAL_ENTRY = "serial"
        private const val SERIAL_KEY = "devicebinding.serial"
        private const val HARDWARE_KEY = "devicebinding.hardware"
        private const val BIOMETRIC_KEY = "devicebinding.biometric"
        /**
         * This is the GCM IV length the keystore cipher generates. serial stores the IV in front
         * of the ciphertext and reads it back by this count.
         */
        private const val IV_LENGTH = 12

        /**
         * Guarded by the lock of getInstance, and replaced when a different application context
         * asks for an instance.
         */
        private var shared: DeviceBindingCore? = null

        /**
         * The instance of the application that [context] belongs to.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DeviceBindingCore {
            // The application context is kept, so an activity passed in is not retained; a context
            // that has no application context is used as given.
            val app = context.applicationContext ?: context
            // The comparison is by identity: the cached instance is reused only for the very same
            // application context, and otherwise a new one replaces it.
            return shared?.takeIf { it.context === app } ?: DeviceBindingCore(app).also { shared = it }
        }
    }

    /**
     * A salt is optional, but one that is given must have [DeviceBinding.MINIMUM_SALT_LENGTH]
     * characters at least.
     */
    fun checkSalt(salt: String?) {
        // Null passes, because a missing salt is allowed and every type later treats it as empty.
        if (salt != null && salt.length < DeviceBinding.MINIMUM_SALT_LENGTH) {
            throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.SALT_TOO_SHORT)
        }
    }

    /**
     * Fingerprint of [data]: SHA-256 (algorithm 3 of UtilitiesSDK.hash) of its UTF-8 bytes, in hex.
     */
    fun hash(data: String): String {
        val result = UtilitiesSDK.hash(3.toByte(), data.toByteArray(Charsets.UTF_8))
        // A non-zero return code means the hash failed, and that code itself is not passed on.
        if (result.returnCode != 0) {
            throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.INTERNAL_ERROR)
        }
        return Util.bytesToHexa(result.outputData)
    }

    /**
     * The serial of the SERIAL types. It is read once and kept, sealed with a keystore key, so the
     * fingerprint stays the same when the serial can no longer be read (Android Q and later). A
     * device that gives no serial gets a random ID in its place, kept the same way.
     */
    @Synchronized
    fun serial(): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A stored serial always wins, so the first value ever read stays the fingerprint's input
        // even when the device later hides its serial.
        preferences.getString(SERIAL_ENTRY, null)?.let {
            try {
                val sealed = Base64.decode(it, Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, keyStore().getKey(SERIAL_KEY, null),
                    GCMParameterSpec(128, sealed, 0, IV_LENGTH))
                return String(cipher.doFinal(sealed, IV_LENGTH, sealed.size - IV_LENGTH), Charsets.UTF_8)
            } catch (e: Exception) {
                // Any failure to open the stored serial, such as a lost keystore key, is thrown as
                // a decryption error and does not fall back to reading a new serial.
                throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.LEGACY_DECRYPTION_ERROR, e)
            }
        }
        // Only a missing permission is caught here. The random ID also covers a device that
        // returns no usable serial.
        val serial = try {
            DeviceIdentifiers().serial(context)
        } catch (e: SecurityException) {
            null
        } ?: UUID.randomUUID().toString()
        try {
            // The key is generated only when nothing is stored yet, and the stored value can be
            // opened only with this key.
            val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
                init(KeyGenParameterSpec.Builder(SERIAL_KEY,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build())
                generateKey()
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // The layout is the IV followed by the ciphertext and its tag: 12 + n + 16 bytes for
            // an n-byte serial, then encoded as Base64 without line breaks.
            val sealed = cipher.iv + cipher.doFinal(serial.toByteArray(Charsets.UTF_8))
            // commit writes synchronously, so the sealed serial is on disk before the value is
            // returned and used.
            preferences.edit().putString(SERIAL_ENTRY, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()
        } catch (e: Exception) {
            throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.LEGACY_ENCRYPTION_ERROR, e)
        }
        return serial
    }

    /**
     * Hardware fingerprint: HMAC-SHA-256 of the salt under a key that never leaves the keystore,
     * made at first use, in the StrongBox when [strongBox] is set, else in the TEE.
     */
    fun hardwareFingerprint(strongBox: Boolean, salt: String?): String {
        // StrongBox keys get their own alias, so switching the flag never reuses a TEE key. The
        // empty block adds no options beyond PURPOSE_SIGN.
        val key = hmacKey(if (strongBox) "$HARDWARE_KEY.strongbox" else HARDWARE_KEY, strongBox) {}
        return try {
            val mac = Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256)
            mac.init(key)
            Util.bytesToHexa(mac.doFinal((salt ?: "").toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            throw error(e, DeviceBindingSDKErrorCodes.INTERNAL_ERROR)
        }
    }

    /**
     * The HMAC of the biometric fingerprint, ready to be authorized by a biometric prompt. Its key
     * needs the user's authentication for every use; each set of options has its own key. A key
     * invalidated by a new enrolment is deleted, so the next call binds with a new key.
     */
    fun biometricMac(
        invalidateByBiometricEnrollment: Boolean,
        fallbackOnDeviceCredential: Boolean,
        usesStrongBox: Boolean
    ): Mac {
        // The alias carries all three options, for example
        // devicebinding.biometric.true.false.true, so changing any option binds with a different
        // key instead of one made under other rules.
        val alias = "$BIOMETRIC_KEY.$invalidateByBiometricEnrollment.$fallbackOnDeviceCredential.$usesStrongBox"
        val key = hmacKey(alias, usesStrongBox) {
            setUserAuthenticationRequired(true)
            setInvalidatedByBiometricEnrollment(invalidateByBiometricEnrollment)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android R and later, a timeout of 0 ties authorization to each single
                // operation, and the key accepts the same authenticators as the prompt's mask.
                setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or
                        if (fallbackOnDeviceCredential) KeyProperties.AUTH_DEVICE_CREDENTIAL else 0)
            }
        }
        return try {
            // init is where a key invalidated by a new enrolment first shows up, before any prompt
            // is shown.
            Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256).apply { init(key) }
        } catch (e: Exception) {
            if (e is KeyPermanentlyInvalidatedException) {
                keyStore().deleteEntry(alias)
            }
            throw error(e, DeviceBindingSDKErrorCodes.INTERNAL_ERROR)
        }
    }

    /**
     * The code of a keystore failure; [fallback] when none of the specific codes fits.
     */
    fun error(e: Exception, fallback: Int): DeviceBindingSDKException = when (e) {
        is DeviceBindingSDKException -> e
        is StrongBoxUnavailableException -> DeviceBindingSDKException(DeviceBindingSDKErrorCodes.STRONGBOX_UNAVAILABLE, e)
        is KeyPermanentlyInvalidatedException ->
            DeviceBindingSDKException(DeviceBindingSDKErrorCodes.BIOMETRIC_KEY_INVALIDATED, e)
        is UserNotAuthenticatedException -> DeviceBindingSDKException(DeviceBindingSDKErrorCodes.USER_NOT_AUTHENTICATED, e)
        is InvalidKeyException -> DeviceBindingSDKException(DeviceBindingSDKErrorCodes.KEY_INVALID_FOR_OPERATION, e)
        else -> DeviceBindingSDKException(
            if (KeystoreErrors.numericCode(e) != null) DeviceBindingSDKErrorCodes.KEYSTORE_FAILURE else fallback, e)
    }

    /**
     * A fresh keystore handle is loaded on each call, because load(null) must run before the
     * AndroidKeyStore can be queried.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private fun hmacKey(alias: String, strongBox: Boolean, options: KeyGenParameterSpec.Builder.() -> Unit): Key =
        try {
            // An existing key under the alias is reused, so the options apply only when the key is
            // created, and a key made earlier keeps its original settings.
            keyStore().getKey(alias, null) ?: KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_HMAC_SHA256, ANDROID_KEYSTORE
            ).run {
                val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                if (strongBox) {
                    // StrongBox keymasters exist from Android P on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // The version is checked before generating, so older versions fail with
                        // the StrongBox code instead of a generic keystore error.
                        throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.STRONGBOX_UNAVAILABLE)
                    }
                    spec.setIsStrongBoxBacked(true)
                }
                init(spec.apply(options).build())
                generateKey()
            }
        } catch (e: Exception) {
            // Exceptions from inside, including the StrongBox one, pass through error, which keeps
            // SDK exceptions as they are and maps keystore failures; everything else gets
            // HMAC_KEYGEN_ERROR.
            throw error(e, DeviceBindingSDKErrorCodes.HMAC_KEYGEN_ERROR)
        }
}
