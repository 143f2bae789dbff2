/*
 * Computes the serial-based fingerprint. The core supplies the serial and keeps a stored copy of
 * it, so the result stays the same across calls for as long as that copy survives.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.DeviceBindingCore

/**
 * [DeviceBinding.FingerprintType.SERIAL]: SHA-256 of the kept serial followed by the salt.
 */
class SerialDeviceBinding(context: Context, private val impl: DeviceBindingCore) : DeviceBinding {
    @Throws(DeviceBindingSDKException::class)
    override fun fingerprint(salt: String?): String {
        impl.checkSalt(salt)
        return impl.hash(impl.serial() + (salt ?: ""))
    }
}
