/*
 * Maps a storage name to its file in the app's files directory and to two Android keystore
 * aliases. It also wraps every keystore access so that failures surface as
 * SecureStorageSDKException with a specific code. delete runs checkName before it touches
 * anything. storageKey looks up the HMAC-SHA256 key and generates it only when the alias has no
 * entry. delete removes whatever exists of the file and the keys. All keystore calls, including
 * loading the keystore itself, go through keystore(), whose catch order maps each exception type
 * to its code.
 */
package com.cyvevex.digipass.sdk.utils.securestorage.obfuscated

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The file and the Android keystore keys of each storage, found from the storage name alone.
 */
internal object StorageFiles {
    const val ANDROID_KEY_STORE = "AndroidKeyStore"
    /**
     * Letters, digits, dot, underscore and hyphen only, and matches needs the whole name to fit,
     * so "a/b" or "my store" is rejected and no path separator reaches the file name.
     */
    private val NAME_FORMAT = Regex("[A-Za-z0-9._-]+")

    /**
     * The name becomes part of a file name and of key aliases, so it is kept to plain characters.
     */
    @Throws(SecureStorageSDKException::class)
    fun checkName(fileName: String) {
        // Length is checked before format, so an empty name gives the length code rather than the
        // format code.
        if (fileName.isEmpty() || fileName.length > SecureStorage.FILENAME_MAX_LENGTH) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.STORAGE_NAME_INCORRECT_LENGTH)
        }
        if (!NAME_FORMAT.matches(fileName)) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.STORAGE_NAME_INCORRECT_FORMAT)
        }
    }

    /**
     * For example, the name "wallet" becomes wallet.securestorage inside filesDir.
     */
    fun file(fileName: String, context: Context) = File(context.filesDir, "$fileName.securestorage")

    /**
     * The HMAC key that seals the file and takes part in its encryption key.
     */
    fun storageAlias(fileName: String) = "securestorage.$fileName"

    /**
     * The AES key, bound to user authentication, of a biometry-protected write.
     */
    fun biometricAlias(fileName: String) = "securestorage.$fileName.biometric"

    /**
     * Returns null when the alias has no entry; Android keystore entries take a null password.
     */
    @Throws(SecureStorageSDKException::class)
    fun key(alias: String): SecretKey? = keystore { keyStore().getKey(alias, null) as SecretKey? }

    /**
     * The storage key, made on first use.
     */
    @Throws(SecureStorageSDKException::class)
    fun storageKey(fileName: String): SecretKey = key(storageAlias(fileName)) ?: generate(
        KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
        KeyGenParameterSpec.Builder(storageAlias(fileName), KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).build()
    )

    /**
     * The key is generated by the AndroidKeyStore provider, so it is stored under the alias given
     * in spec; an unsupported algorithm surfaces as ERROR_NO_SUCH_ALGORITHM_KEY_STORE.
     */
    @Throws(SecureStorageSDKException::class)
    fun generate(algorithm: String, spec: KeyGenParameterSpec): SecretKey = keystore {
        KeyGenerator.getInstance(algorithm, ANDROID_KEY_STORE).run {
            init(spec)
            generateKey()
        }
    }

    /**
     * Removes the file and both keys. A name with neither file nor key is an unknown storage.
     */
    @Throws(SecureStorageSDKException::class)
    fun delete(fileName: String, context: Context) {
        checkName(fileName)
        val file = file(fileName, context)
        val keyStore = keyStore()
        // Only aliases that exist are kept, so deleteEntry later runs only on present entries.
        val aliases = listOf(storageAlias(fileName), biometricAlias(fileName)).filter { keystore { keyStore.containsAlias(it) } }
        // A file without keys, or keys without a file, still counts as a known storage and is
        // cleared.
        if (!file.exists() && aliases.isEmpty()) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.UNKNOWN_STORAGE)
        }
        // The file goes before the keys; if it cannot be deleted the method throws and both keys
        // stay in place.
        if (file.exists() && !file.delete()) {
            throw SecureStorageSDKException(SecureStorageSDKErrorCodes.INTERNAL_ERROR)
        }
        aliases.forEach { keystore { keyStore.deleteEntry(it) } }
    }

    /**
     * The Android keystore must be loaded before use and takes no input stream, hence load(null).
     */
    private fun keyStore(): KeyStore = keystore { KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) } }

    /**
     * Runs a keystore call, its failures turned into their codes.
     */
    private fun <T> keystore(call: () -> T): T = try {
        call()
    } catch (e: UnrecoverableKeyException) {
        throw SecureStorageSDKException(SecureStorageSDKErrorCodes.UNRECOVERABLE_KEY, e)
    } catch (e: KeyStoreException) {
        throw SecureStorageSDKException(SecureStorageSDKErrorCodes.ERROR_ANDROID_KEY_STORE, e)
    } catch (e: CertificateException) {
        throw SecureStorageSDKException(SecureStorageSDKErrorCodes.ERROR_LOADING_ANDROID_KEY_STORE, e)
    } catch (e: NoSuchProviderException) {
        throw SecureStorageSDKException(SecureStorageSDKErrorCodes.ERROR_NO_SUCH_PROVIDER_KEYSTORE, e)
    } catch (e: NoSuchAlgorithmException) {
        throw SecureStorageSDKException(SecureStorageSDKErrorCodes.ERROR_NO_SUCH_ALGORITHM_KEY_STORE, e)
    } catch (e: InvalidAlgorithmParameterException) {
        throw SecureStorageSDKException(SecureStorageSDKErrorCodes.ERROR_INVALID_ALGORITHM_KEYSTORE, e)
    } catch (e: IOException) {
        throw SecureStorageSDKException(SecureStorageSDKErrorCodes.ERROR_IO_KEY_STORE, e)
    } catch (e: GeneralSecurityException) {
        // Every exception caught above extends GeneralSecurityException, so this catch must stay
        // last; runtime exceptions are not caught and pass through unchanged.
        throw SecureStorageSDKException(SecureStorageSDKErrorCodes.ERROR_ANDROID_KEY_STORE, e)
    }
}
