/*
 * Produces a device fingerprint that only a live biometric check can unlock. The method checks the
 * salt and whether the requested authenticators are available, asks the core for an HMAC bound to
 * a keystore key that needs the user's authentication, and passes that HMAC to a BiometricPrompt
 * as its crypto object. The prompt's callback then finishes the HMAC over the salt and reports the
 * hex result, or the mapped failure, to the caller's callback. The fingerprint method itself
 * returns before the user acts.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.cyvevex.digipass.sdk.R
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingBiometricAuthenticationCallback
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingWithBiometrics
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util

/**
 * [DeviceBindingWithBiometrics]: the fingerprint is the HMAC of the salt under a keystore key that
 * only a successful biometric prompt (or the device credential, when allowed) authorizes.
 */
class BiometricDeviceBinding(private val activity: FragmentActivity) : DeviceBindingWithBiometrics {

    @Throws(DeviceBindingSDKException::class)
    override fun fingerprint(
        salt: String?,
        deviceBindingBiometricAuthenticationCallback: DeviceBindingBiometricAuthenticationCallback,
        invalidateByBiometricEnrollment: Boolean,
        fallbackOnDeviceCredential: Boolean,
        usesStrongBox: Boolean
    ) {
        val impl = DeviceBindingCore.getInstance(activity)
        impl.checkSalt(salt)
        // BIOMETRIC_STRONG is always required, because only strong biometrics can authorize a
        // crypto object, and DEVICE_CREDENTIAL is added when fallback is allowed. The same mask
        // drives both the availability check and the prompt, so the two agree.
        val authenticators = Authenticators.BIOMETRIC_STRONG or
                if (fallbackOnDeviceCredential) Authenticators.DEVICE_CREDENTIAL else 0
        val available = BiometricManager.from(activity).canAuthenticate(authenticators)
        if (available != BiometricManager.BIOMETRIC_SUCCESS) {
            // This is thrown synchronously, before any prompt is shown. code maps the platform
            // status to an SDK code, and the raw status is kept in the cause's message.
            throw DeviceBindingSDKException(code(available), Exception("Biometric status $available"))
        }
        // The HMAC is fetched before the prompt is built, so keystore failures such as an
        // invalidated key are thrown to the caller instead of reaching the callback.
        val mac = impl.biometricMac(invalidateByBiometricEnrollment, fallbackOnDeviceCredential, usesStrongBox)

        val prompt = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.devicebinding_prompt_title))
            .setAllowedAuthenticators(authenticators)
        if (!fallbackOnDeviceCredential) {
            // The prompt takes a negative button only when the device credential is not offered.
            prompt.setNegativeButtonText(activity.getString(R.string.devicebinding_prompt_cancel))
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Only the HMAC that came back from the prompt has been authorized.
                val fingerprint = try {
                    val authorized = result.cryptoObject?.mac
                        ?: throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.USER_NOT_AUTHENTICATED)
                    // A missing salt is MACed as empty input, the same way the hardware type
                    // treats it.
                    Util.bytesToHexa(authorized.doFinal((salt ?: "").toByteArray(Charsets.UTF_8)))
                } catch (e: Exception) {
                    // Failures here pass through impl.error, so keystore exceptions keep their
                    // specific codes and anything else becomes INTERNAL_ERROR.
                    deviceBindingBiometricAuthenticationCallback.onAuthenticationFailed(
                        impl.error(e, DeviceBindingSDKErrorCodes.INTERNAL_ERROR))
                    return
                }
                deviceBindingBiometricAuthenticationCallback.onAuthenticationSucceeded(fingerprint)
            }

            // onAuthenticationFailed is not overridden: a rejected finger leaves the prompt open,
            // and only a final error reaches the caller.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                deviceBindingBiometricAuthenticationCallback.onAuthenticationFailed(
                    DeviceBindingSDKException(promptCode(errorCode), Exception("Biometric error $errorCode: $errString"))
                )
            }
        }
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            .authenticate(prompt.build(), BiometricPrompt.CryptoObject(mac))
    }

    /**
     * Any status not listed here, for example one asking for a security update, falls to the
     * unspecified code.
     */
    private fun code(status: Int): Int = when (status) {
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> DeviceBindingSDKErrorCodes.BIOMETRIC_AUTH_NOT_ENROLLED_ERROR
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
            DeviceBindingSDKErrorCodes.BIOMETRIC_NO_HARDWARE_ERROR
        else -> DeviceBindingSDKErrorCodes.BIOMETRIC_UNSPECIFIED_ERROR
    }

    private fun promptCode(errorCode: Int): Int = when (errorCode) {
        // Three ways the prompt can close without a result (the user's cancel, the negative button
        // and a system cancel) all map to the single cancelled code.
        BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_CANCELED ->
            DeviceBindingSDKErrorCodes.AUTHENTICATION_CANCELLED
        BiometricPrompt.ERROR_NO_BIOMETRICS -> DeviceBindingSDKErrorCodes.BIOMETRIC_AUTH_NOT_ENROLLED_ERROR
        BiometricPrompt.ERROR_HW_NOT_PRESENT, BiometricPrompt.ERROR_HW_UNAVAILABLE ->
            DeviceBindingSDKErrorCodes.BIOMETRIC_NO_HARDWARE_ERROR
        else -> DeviceBindingSDKErrorCodes.BIOMETRIC_UNSPECIFIED_ERROR
    }
}
