package com.cyvevex.digipass.sdk.utils.securestorage

/**
 * Thrown to the callers of [SecureStorage] and [SecureStorageSDK], or handed to their callbacks, in
 * case of error.
 *
 * @param errorCode The error, one of [SecureStorageSDKErrorCodes].
 * @param cause The throwable behind [errorCode], if any.
 */
class SecureStorageSDKException @JvmOverloads constructor(
    val errorCode: Int,
    cause: Throwable? = null
) : Exception("Secure Storage error $errorCode", cause)
