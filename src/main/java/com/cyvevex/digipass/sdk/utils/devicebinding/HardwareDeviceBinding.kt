/*
 * Computes the hardware-backed fingerprint by checking the salt and then handing it to the core's
 * keystore HMAC, which uses the StrongBox key or the TEE key according to the constructor flag.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.DeviceBindingCore

/**
 * [DeviceBinding.FingerprintType.HARDWARE] ([strongBox] set) and
 * [DeviceBinding.FingerprintType.HARDWARE_WITH_TEE]: HMAC of the salt under a key of the keystore.
 */
class HardwareDeviceBinding(context: Context, private val strongBox: Boolean, private val impl: DeviceBindingCore) : DeviceBinding {
    @Throws(DeviceBindingSDKException::class)
    override fun fingerprint(salt: String?): String {
        impl.checkSalt(salt)
        return impl.hardwareFingerprint(strongBox, salt)
    }
}
