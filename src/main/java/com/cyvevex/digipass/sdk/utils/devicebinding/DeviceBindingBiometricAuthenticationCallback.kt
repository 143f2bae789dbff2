package com.cyvevex.digipass.sdk.utils.devicebinding

/**
 * Interface that is used when creating a [DeviceBindingWithBiometrics] instance.
 */
interface DeviceBindingBiometricAuthenticationCallback {
    /**
     * Called when a successful authentication is returned.
     *
     * @param fingerprint the fingerprint that is generated upon return.
     */
    fun onAuthenticationSucceeded(fingerprint: String)

    /**
     * Called when an unsuccessful authentication occurred.
     *
     * @param exception the exception that contains the error code related to the exception that occurred.
     * Please see [DeviceBindingSDKException], [DeviceBindingSDKErrorCodes] documentation.
     */
    fun onAuthenticationFailed(exception: DeviceBindingSDKException)
}
