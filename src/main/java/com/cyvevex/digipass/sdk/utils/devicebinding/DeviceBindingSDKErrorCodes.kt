package com.cyvevex.digipass.sdk.utils.devicebinding

/**
 * Codes run without gaps from -4400 down to -4418. They are const vals, so callers compiled
 * against them inline the numbers. Renumbering an existing code breaks those callers silently,
 * with no compile error.
 */
object DeviceBindingSDKErrorCodes {
    // Error codes
    /** The error is an internal error. Please contact support if this happens **/
    const val INTERNAL_ERROR = -4400

    /** The context value was null **/
    const val CONTEXT_NULL = -4401

    /** The context permission required was not granted by the user **/
    const val PERMISSION_DENIED = -4402

    /** The salt was null **/
    const val SALT_NULL = -4403

    /** The Salt length was too short **/
    const val SALT_TOO_SHORT = -4404

    /** No unique data option has been selected **/
    const val UNIQUE_DATA_UNDEFINED = -4405

    /** The Parameters object was null **/
    const val PARAMETERS_NULL = -4406

    /** There was an error trying to decrypt legacy fingerprint **/
    const val LEGACY_DECRYPTION_ERROR = -4407

    /** There was an error trying to encrypt legacy fingerprint **/
    const val LEGACY_ENCRYPTION_ERROR = -4408

    /** An exception occurred when trying to generate a key
     * using hmac.*/
    const val HMAC_KEYGEN_ERROR = -4409

    /** No fingerprint associated with the user was found. **/
    const val BIOMETRIC_AUTH_NOT_ENROLLED_ERROR = -4410

    /** There is no hardware to support the usage of biometrics. **/
    const val BIOMETRIC_NO_HARDWARE_ERROR = -4411

    /** A biometric error occurred during authentication. Please
     * see device return error code for more information.
     **/
    const val BIOMETRIC_UNSPECIFIED_ERROR = -4412

    /**
     * This exception is thrown during an attempt to generate an existing
     * Fingerprint when the user has not yet authenticated successfully.
     */
    const val USER_NOT_AUTHENTICATED = -4413

    /**
     * This exception is thrown during an attempt to generate an existing
     * Fingerprint when the user has cancelled the authentication process.
     */
    const val AUTHENTICATION_CANCELLED = -4414

    /**
     * This exception is thrown during an attempt to generate an existing
     * Fingerprint when the user has used biometrics to authenticate, but
     * the key has been invalidated.
     */
    const val BIOMETRIC_KEY_INVALIDATED = -4415


    /** This error code is used when creating a key that should be backed by the StrongBox, but the device
     * doesn't have a StrongBox Keymaster.
     */
    const val STRONGBOX_UNAVAILABLE = -4416

    /** This error code is thrown when a key can't be used for a specific operation. Refer to the official Android documentation
     * KeyInfo
     * for more details.
     */
    const val KEY_INVALID_FOR_OPERATION = -4417

    /** This error code is thrown for any generic Android [KeyStoreException] that doesn't fall under the previous specific use cases for key generation.
     */
    const val KEYSTORE_FAILURE = -4418
}
