package com.cyvevex.digipass.sdk.utils.devicebinding

import androidx.fragment.app.FragmentActivity
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.BiometricDeviceBinding

interface DeviceBindingWithBiometrics {
    companion object {
        /**
         * Creates an instance of [DeviceBindingWithBiometrics] that can be used to generate a fingerprint
         * using biometrics.
         */
        fun createDeviceBindingWithBiometrics(activity: FragmentActivity): DeviceBindingWithBiometrics {
            return BiometricDeviceBinding(activity)
        }
    }

    /**
     * Fetch a device fingerprint after a biometric authentication of the user. The result is
     * delivered through [deviceBindingBiometricAuthenticationCallback].
     *
     * @param salt An optional and nullable String param that will be used to generate the fingerprint.
     *
     * @param deviceBindingBiometricAuthenticationCallback the callback that receives the fingerprint
     *                 or the error of the authentication.
     * @param invalidateByBiometricEnrollment sets whether the key is invalidated when a new
     *                                        biometric is enrolled (e.g. a new finger is added).
     * @param fallbackOnDeviceCredential sets whether the user is allowed to authenticate using means
     *                                   other than biometrics.
     * @param usesStrongBox if true, the key is generated using StrongBox hardware.
     *
     * @throws DeviceBindingSDKException in case an error occurred.
     *   See [DeviceBindingSDKErrorCodes] for the possible error codes.
     */
    @Throws(DeviceBindingSDKException::class)
    fun fingerprint(
        salt: String?,
        deviceBindingBiometricAuthenticationCallback: DeviceBindingBiometricAuthenticationCallback,
        invalidateByBiometricEnrollment: Boolean,
        fallbackOnDeviceCredential: Boolean,
        usesStrongBox: Boolean = true
    )
}
