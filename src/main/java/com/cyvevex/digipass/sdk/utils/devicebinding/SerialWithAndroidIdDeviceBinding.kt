/*
 * Computes the fingerprint that joins the Android ID and the kept serial, with the salt checked
 * and the hashing done by the shared core.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.DeviceIdentifiers
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.DeviceBindingCore

/**
 * [DeviceBinding.FingerprintType.SERIAL_WITH_ANDROID_ID]: SHA-256 of the Android ID, the kept serial
 * and the salt, in the order DeviceBindingSDK.getDeviceFingerprint uses.
 */
class SerialWithAndroidIdDeviceBinding(private val context: Context, private val impl: DeviceBindingCore) : DeviceBinding {
    @Throws(DeviceBindingSDKException::class)
    override fun fingerprint(salt: String?): String {
        impl.checkSalt(salt)
        val androidId = DeviceIdentifiers().androidId(context)
        // The parts are joined with no separator, so changing their order would change every
        // fingerprint computed this way.
        return impl.hash(androidId + impl.serial() + (salt ?: ""))
    }
}
