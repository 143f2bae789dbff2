package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.DeviceBindingCore
import kotlin.jvm.JvmStatic

interface DeviceBinding {
    companion object {
        const val VERSION = "5.8.0"
        const val MINIMUM_SALT_LENGTH = 64

        /**
         * Creates an instance of [DeviceBinding] that can be used to generate a fingerprint.
         */
        @JvmStatic
        fun createDeviceBinding(context: Context, type: FingerprintType): DeviceBinding {
            // One shared instance is passed to every fingerprint type. HARDWARE_WITH_TEE and
            // HARDWARE use the same implementation and differ only in the boolean flag. The when
            // has no else branch, so adding a FingerprintType entry forces a new branch here.
            val impl = DeviceBindingCore.getInstance(context)
            return when (type) {
                FingerprintType.SERIAL -> SerialDeviceBinding(context, impl)
                FingerprintType.ANDROID_ID -> AndroidIdDeviceBinding(context, impl)
                FingerprintType.SERIAL_WITH_ANDROID_ID -> SerialWithAndroidIdDeviceBinding(context, impl)
                FingerprintType.HARDWARE_WITH_TEE -> HardwareDeviceBinding(context, false, impl)
                FingerprintType.HARDWARE -> HardwareDeviceBinding(context, true, impl)
            }
        }
    }

    enum class FingerprintType {
        /**
         * Annotation arguments must be compile-time constants, which is why the message and
         * replacement are const vals in the companion. SERIAL and SERIAL_WITH_ANDROID_ID share
         * them and stay worded alike.
         */
        @Deprecated(deprecationMsg, ReplaceWith(replaceWithExpr))
        SERIAL,

        ANDROID_ID,

        @Deprecated(deprecationMsg, ReplaceWith(replaceWithExpr))
        SERIAL_WITH_ANDROID_ID,

        /**
         * Hardware-based fingerprint generation.
         */
        HARDWARE_WITH_TEE,

        /**
         * Hardware-based fingerprint generation. This is the option that replaces the deprecated ones.
         */
        HARDWARE;

        companion object {
            const val deprecationMsg = "The HARDWARE option should be used instead."
            const val replaceWithExpr = "FingerprintType.HARDWARE"
        }
    }

    /**
     * Fetch a device fingerprint.
     *
     * @param salt An optional and nullable String param that will be used to generate the fingerprint.
     *
     * @throws DeviceBindingSDKException in case an error occurred while generating the fingerprint.
     *   See [DeviceBindingSDKErrorCodes] for the possible error codes.
     */
    @Throws(DeviceBindingSDKException::class)
    fun fingerprint(salt: String?): String
}
