package com.cyvevex.digipass.sdk.utils.securestorage.initialization

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorage
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException
import com.cyvevex.digipass.sdk.utils.securestorage.biometrics.BiometricWriteProtectionSettings

/**
 * Receives the result of [SecureStorage.createSecureStorage].
 */
interface SecureStorageInitCallback {
    /**
     * The storage was created, or opened from its file.
     */
    fun onInitSuccess(secureStorage: SecureStorage)

    /**
     * The storage could not be created or opened. See [SecureStorageSDKErrorCodes].
     */
    fun onInitFailed(exception: SecureStorageSDKException)

    /**
     * Asked only when the storage file was written by [SecureStorage.writeBiometryProtected]: the
     * settings of the biometric prompt that opens it. Without settings, or without their activity,
     * the creation fails with [SecureStorageSDKErrorCodes.INITIALIZATION_FRAGMENTACTIVITY_NULL]; a
     * cancelled prompt fails it with [SecureStorageSDKErrorCodes.BIOMETRIC_AUTHENTICATION_ERROR].
     */
    fun biometricProtectionSettings(): BiometricWriteProtectionSettings? = null
}
