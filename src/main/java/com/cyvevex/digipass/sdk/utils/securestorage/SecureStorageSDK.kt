package com.cyvevex.digipass.sdk.utils.securestorage

import android.content.Context
import com.cyvevex.digipass.sdk.utils.securestorage.obfuscated.StorageFiles

/**
 * Deprecated entry point for obtaining a secure storage instance.
 * Classes using this module must provide an Application context in the init method.
 *
 * @see SecureStorage
 */
@Deprecated("Instead of getting an instance from this class, call the recommended initialization function using the createSecureStorage call on the public SecureStorage interface.")
class SecureStorageSDK : SecureStorageImpl() {

    companion object {
        /**
         * Version Name.
         */
        const val VERSION = "5.3.1"

        /**
         * Creates a [SecureStorageSDK] object initialized with the given [fileName].
         * The file name is used for file name and alias generation purposes.
         *
         * @param iterationNumber The number of iterations for our encryption key. A bigger number provides more security, but impacts performance.
         * @param fileName The name of the [SecureStorage] object, used for file creation and key alias generation.
         * @param context Application Context of the implementing application.
         * @param fingerprint An optional fingerprint, which can be null.
         *
         * @throws SecureStorageSDKException Error code corresponding to an internal error.
         *
         * @return A [SecureStorageSDK] object, initialized with the given filename.
         */
        @Deprecated(
            message = "Instead of getting an instance from this class, call the recommended initialization function using the createSecureStorage call on the public SecureStorage interface.",
            replaceWith = ReplaceWith(
                "SecureStorage.createSecureStorage(fileName: String, fingerprint: String, iterationNumber: Int, context: Context)"
            ),
            level = DeprecationLevel.WARNING
        )
        /**
         * Unlike createSecureStorage, this returns the instance directly. Failures are thrown as
         * SecureStorageSDKException instead of going through a callback.
         */
        @Throws(SecureStorageSDKException::class)
        @JvmStatic
        fun init(fileName: String, fingerprint: String?, iterationNumber: Int, context: Context) =
            SecureStorageSDK().apply {
                // Inside apply, the new instance is the innermost implicit receiver. So an
                // instance init with this signature is chosen over this companion function, and
                // the call does not recurse into it.
                init(fileName, fingerprint, iterationNumber, context)
            }

        /**
         * Destroys all the files, and aliases associated with this storage. Keep in mind that you cannot recuperate this SecureStorage after calling this function.
         * @param fileName The name of the storage to delete.
         * @param context Application Context of the implementing application.
         *
         * @throws SecureStorageSDKException Error code corresponding to an internal error.
         */
        @Deprecated("Get an instance properly, and then call remove using the public method: remove, or using SecureStorageImpl.delete({fileName}, {context}) remove the created instance.")
        @JvmStatic
        @Throws(SecureStorageSDKException::class)
        fun delete(fileName: String, context: Context) {
            // The context here is non-nullable, so there is no CONTEXT_NULL branch. The removal
            // itself is the same call SecureStorage.delete makes.
            StorageFiles.delete(fileName, context)
        }
    }
}
