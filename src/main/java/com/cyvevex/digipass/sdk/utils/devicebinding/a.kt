package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.d
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.i

/**
 * [DeviceBinding.FingerprintType.ANDROID_ID]: SHA-256 of the Android ID followed by the salt.
 */
class a(private val context: Context, private val impl: i) : DeviceBinding {
    @Throws(DeviceBindingSDKException::class)
    override fun fingerprint(salt: String?): String {
        impl.checkSalt(salt)
        return impl.hash(d().b(context) + (salt ?: ""))
    }
}
