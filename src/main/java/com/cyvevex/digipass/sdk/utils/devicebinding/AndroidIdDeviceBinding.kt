/*
 * Computes a device fingerprint from the Android ID, leaving the salt rule and the hashing to the
 * shared core so every type applies them the same way.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.DeviceIdentifiers
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.DeviceBindingCore

/**
 * [DeviceBinding.FingerprintType.ANDROID_ID]: SHA-256 of the Android ID followed by the salt.
 */
class AndroidIdDeviceBinding(private val context: Context, private val impl: DeviceBindingCore) : DeviceBinding {
    @Throws(DeviceBindingSDKException::class)
    override fun fingerprint(salt: String?): String {
        // The salt is checked before anything is read, so a salt that is too short fails without
        // touching the device's identifiers.
        impl.checkSalt(salt)
        return impl.hash(DeviceIdentifiers().androidId(context) + (salt ?: ""))
    }
}
