package com.cyvevex.digipass.sdk.utils.securestorage.biometrics

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException

/**
 * Receives the result of the biometric authentication and of the write that it protects.
 */
interface SecureStorageBiometricWriteCallback {
    /**
     * The user was authenticated and the data written.
     */
    fun onWriteSuccess()

    /**
     * The prompt was cancelled, by the user or by the system. Nothing was written.
     */
    fun onWriteCanceled()

    /**
     * The authentication or the write failed. Nothing was written. A biometric that is not
     * recognized ends the prompt with [SecureStorageSDKErrorCodes.BIOMETRIC_AUTHENTICATION_FAILED].
     */
    fun onWriteFailed(exception: SecureStorageSDKException)
}
