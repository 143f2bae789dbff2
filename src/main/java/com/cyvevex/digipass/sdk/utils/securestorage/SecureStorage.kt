package com.cyvevex.digipass.sdk.utils.securestorage

import android.content.Context
import com.cyvevex.digipass.sdk.utils.securestorage.biometrics.BiometricWriteProtectionSettings
import com.cyvevex.digipass.sdk.utils.securestorage.biometrics.SecureStorageBiometricWriteCallback
import com.cyvevex.digipass.sdk.utils.securestorage.initialization.SecureStorageInitCallback
import com.cyvevex.digipass.sdk.utils.securestorage.model.IVEncryptedData
import com.cyvevex.digipass.sdk.utils.securestorage.obfuscated.StorageFiles

/**
 * Instances come from createSecureStorage. Put, get and remove calls change data held in memory,
 * and only write or writeBiometryProtected persist it to the file.
 */
interface SecureStorage {

    companion object {
        /**
         * Public so callers can check a key's length before put or get calls. Key length failures
         * use KEY_INCORRECT_LENGTH.
         */
        const val STORAGE_KEY_MAX_LENGTH = 100

        /**
         * Public limit on the storage file name. Name length failures use
         * STORAGE_NAME_INCORRECT_LENGTH.
         */
        const val FILENAME_MAX_LENGTH = 100

        /**
         * Version Name.
         */
        const val VERSION = "5.3.1"

        /**
         * Creates a new [SecureStorage] object with the given [fileName].
         *
         * The file name is used for file name and alias generation purposes.
         *
         * A fingerprint can be passed. Since it's optional, it can be null.
         *
         * The getter [isSecureHardwareProtected] can be used to verify if the key material is inside a Secure Hardware.
         *
         * @param iterationNumber The number of iterations for our encryption key. A bigger number provides more security, but impacts performance.
         * @param secureStorageInitCallback A call back transmitting the [SecureStorage] object if creation was successful, and a [SecureStorageSDKException] otherwise.
         * @param context Application Context of the implementing application.
         * @param fileName The name of the [SecureStorage] object that will be used.
         * @param fingerprint An optional fingerprint, which can be null.
         */
        @JvmStatic
        @Throws(SecureStorageSDKException::class)
        fun createSecureStorage(
            fileName: String,
            fingerprint: String?,
            iterationNumber: Int,
            context: Context,
            secureStorageInitCallback: SecureStorageInitCallback
        ) {
            // Each call builds a new SecureStorageImpl and returns nothing. The storage object, or
            // the error, reaches the caller only through secureStorageInitCallback.
            SecureStorageImpl().init(fileName, fingerprint, iterationNumber, context, secureStorageInitCallback)
        }

        /**
         * Destroys all the files, and aliases associated with this storage. Keep in mind that you cannot recuperate this SecureStorage after calling this function.
         *
         * @param fileName The name of the [SecureStorage] object that will be used.
         * @param context Application Context of the implementing application.
         *
         * @throws SecureStorageSDKException [SecureStorageSDKErrorCodes.CONTEXT_NULL] if the context is null, or the error raised while deleting.
         */
        @Throws(SecureStorageSDKException::class)
        @JvmStatic
        fun delete(fileName: String, context: Context?) {
            // The context is nullable so Java callers can pass null. A null context is rejected
            // before any file is touched.
            if (context != null) {
                // This works from the file name alone, so a storage can be removed without
                // creating an instance first.
                StorageFiles.delete(fileName, context)
            } else {
                // Reported as CONTEXT_NULL, which matches the documented @throws contract.
                throw SecureStorageSDKException(SecureStorageSDKErrorCodes.CONTEXT_NULL)
            }
        }
    }

    // =============================================================
    // Write Operation
    // =============================================================

    /**
     * Writes the current data stored in memory to the file maintained by this class.
     * To write with biometric protection, see [SecureStorage.writeBiometryProtected].
     *
     * @param fingerprint An optional fingerprint, which can be null.
     * @param iterationNumber The number of iterations for our encryption key. A bigger number provides more security, but impacts performance.
     * @param context Application Context of the implementing application.
     */
    @Throws(SecureStorageSDKException::class)
    fun write(fingerprint: String?, iterationNumber: Int, context: Context)

    /**
     * Writes the current data stored in memory to the file maintained by this class, protected by biometrics.
     *
     * @param fingerprint An optional fingerprint, which can be null.
     * @param iterationNumber The number of iterations for our encryption key. A bigger number provides more security, but impacts performance.
     * @param biometricWriteCallback The callback giving the result of the biometric authentication and of the write.
     * @param biometricWriteProtectionSettings The settings used to protect the write.
     *
     * @see BiometricWriteProtectionSettings
     */
    @Throws(SecureStorageSDKException::class)
    fun writeBiometryProtected(
        fingerprint: String?,
        iterationNumber: Int,
        biometricWriteProtectionSettings: BiometricWriteProtectionSettings,
        biometricWriteCallback: SecureStorageBiometricWriteCallback
    )

    // =============================================================
    // Data Manipulation
    // =============================================================

    /**
     * Gets the fileName used by this [SecureStorage].
     */
    @Throws(SecureStorageSDKException::class)
    fun getKeyName(): String

    /**
     * Saves a [ByteArray] into the SecureStorage with use of the given [SecureStorage] object.
     * @param key The key in which we store the value.
     * @param value The value that we are storing.
     */
    @Throws(SecureStorageSDKException::class)
    fun putBytes(key: String, value: ByteArray)

    /**
     * Saves a [String] into the SecureStorage with use of the given [SecureStorage] object.
     * @param key The key in which we store the value.
     * @param value The value that we are storing.
     */
    @Throws(SecureStorageSDKException::class)
    fun putString(key: String, value: String)

    /**
     * Gets a [ByteArray] from this [SecureStorage].
     * @param key Key at which the object is stored.
     */
    @Throws(SecureStorageSDKException::class)
    fun getBytes(key: String): ByteArray?

    /**
     * Gets a String from this [SecureStorage].
     */
    @Throws(SecureStorageSDKException::class)
    fun getString(key: String): String?

    /**
     * Removes a key and associated value.
     */
    @Throws(SecureStorageSDKException::class)
    fun remove(key: String)

    /**
     * Empties the SecureStorage.
     */
    @Throws(SecureStorageSDKException::class)
    fun clear()

    /**
     * Indicates if a key has an entry in it.
     * @param key The key for which we are interrogating.
     * @return True if the key has an associated pair, false otherwise.
     */
    @Throws(SecureStorageSDKException::class)
    fun contains(key: String): Boolean

    /**
     * Gets the size of the storage.
     */
    @Throws(SecureStorageSDKException::class)
    fun size(): Int

    /**
     * Deletes the data file and associated key from [SecureStorage]. Keep in mind that you cannot recuperate this SecureStorage after calling this function.
     * As such, all data will be lost, and all entries removed.
     * @param context Application Context of the implementing application.
     */
    @Throws(SecureStorageSDKException::class)
    fun delete(context: Context)

    /**
     * Gets all the entries that are inside this [SecureStorage].
     */
    @Throws(SecureStorageSDKException::class)
    fun getAll(): Map<String, Any>

    /**
     * Indicates if the key material of this [SecureStorage] is secured inside Secure Hardware.
     */
    fun isSecureHardwareProtected(): Boolean

    /**
     * Entries keyed by storage key, holding IVEncryptedData rather than the plain strings. Read
     * decoded values through getString.
     */
    val stringsMap: Map<String, IVEncryptedData>

    /**
     * The byte entries are kept apart from stringsMap. Read decoded values through getBytes.
     */
    val bytesMap: Map<String, IVEncryptedData>
}
