/*
 * Defines the integer error codes, all negative and between -4300 and -4333, that are passed into
 * SecureStorageSDKException to tell callers which check failed. For example, SecureStorage.delete
 * throws one carrying CONTEXT_NULL when its context is null.
 */
package com.cyvevex.digipass.sdk.utils.securestorage

/**
 * These are compile-time constants, so callers should compare a thrown code against these names
 * rather than against bare numbers. A new code needs a value that no other constant here already
 * uses.
 */
object SecureStorageSDKErrorCodes {
    const val INTERNAL_ERROR = -4300
    const val STORAGE_NAME_NULL = -4301
    const val STORAGE_NAME_INCORRECT_LENGTH = -4302
    const val STORAGE_NAME_INCORRECT_FORMAT = -4303
    const val UNKNOWN_STORAGE = -4304
    const val UNREADABLE_STORAGE = -4305
    /**
     * SecureStorage.delete raises this code when its context argument is null.
     */
    const val CONTEXT_NULL = -4306
    const val ITERATION_COUNT_INCORRECT = -4307
    const val KEY_NULL = -4308
    const val KEY_INCORRECT_LENGTH = -4309
    const val KEY_INCORRECT_FORMAT = -4310
    const val UNKNOWN_KEY = -4311
    const val VALUE_NULL = -4312
    const val VALUE_INCORRECT_FORMAT = -4314
    const val INCORRECT_GETTER = -4315
    const val STORAGE_CORRUPTED_HMAC_INCONSISTENT = -4316
    const val UNRECOVERABLE_KEY = -4317
    const val UNSUPPORTED_VERSION = -4318
    const val ERROR_ANDROID_KEY_STORE = -4319
    const val ERROR_LOADING_ANDROID_KEY_STORE = -4320
    const val ERROR_NO_SUCH_ALGORITHM_KEY_STORE = -4321
    const val ERROR_IO_KEY_STORE = -4322
    const val ERROR_INVALID_ALGORITHM_KEYSTORE = -4323
    const val ERROR_NO_SUCH_PROVIDER_KEYSTORE = -4324
    const val STORAGE_CORRUPTED_KEY_CORRUPTED = -4325
    const val INVALID_TIMEOUT_VALUE = -4326
    const val BIOMETRIC_AUTHENTICATION_FAILED = -4327
    const val BIOMETRIC_AUTH_NOT_ENROLLED_ERROR = -4328
    const val BIOMETRIC_NO_HARDWARE_ERROR = -4329
    const val BIOMETRIC_UNSPECIFIED_ERROR = -4330
    const val BIOMETRIC_KEY_NOT_FOUND = -4331
    const val BIOMETRIC_AUTHENTICATION_ERROR = -4332
    const val INITIALIZATION_FRAGMENTACTIVITY_NULL = -4333
}
