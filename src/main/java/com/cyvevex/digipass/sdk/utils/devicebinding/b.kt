package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.d
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.i

/**
 * [DeviceBinding.FingerprintType.SERIAL_WITH_ANDROID_ID]: SHA-256 of the Android ID, the kept serial
 * and the salt, in the order DeviceBindingSDK.getDeviceFingerprint uses.
 */
class b(private val context: Context, private val impl: i) : DeviceBinding {
    @Throws(DeviceBindingSDKException::class)
    override fun fingerprint(salt: String?): String {
        impl.checkSalt(salt)
        val androidId = d().b(context)
        return impl.hash(androidId + impl.serial() + (salt ?: ""))
    }
}
