package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context

/**
 * A class containing the parameters to fetch a device fingerprint from the method [DeviceBindingSDK.getFingerprint].
 * At least one option among [useAndroidId], [useSerial], [useHardware] is required.
 */
@Deprecated("This class is deprecated and will be removed in a future release.")
class DeviceBindingSDKParams
/**
 * Creates a [DeviceBindingSDKParams].
 *
 * @param salt A personalized string to add randomness to the process.
 * @param context The application context.
 */
    (
    /**
     * A personalized string to add randomness to the process.
     */
    @Deprecated("This field is deprecated and should no longer be used") val salt: String?,
    /**
     * The application context.
     */
    @Deprecated("This field is deprecated and should no longer be used") val context: Context?
) {
    /**
     * Whether the Android ID should be used.
     */
    @Deprecated("This field is deprecated and should no longer be used")
    var isAndroidIdUsed: Boolean = false
        // All three flags start false and change only through useAndroidId, useSerial and
        // useHardware. If all stay false, getFingerprint throws UNIQUE_DATA_UNDEFINED.
        private set

    /**
     * Whether the serial number should be included in the Device Fingerprint.
     */
    @Deprecated(
        "The serial number is no longer available starting with android Q. " +
            "Devices already using this method before upgrading to Android Q will still be able to use\n" +
            "      the serial to generate the device Fingerprint. Otherwise a random ID will be used in its place.\n" +
            "      "
    )
    var isSerialUsed: Boolean = false
        private set

    /**
     * Whether the hardware fingerprint type should be used.
     */
    @Deprecated("This field is deprecated and should no longer be used")
    var isHardwareUsed: Boolean = false
        private set

    /**
     * Allows DSDK to use the Android ID as unique data to compute the device fingerprint.
     *
     * @param used if true, DSDK will use the Android ID to compute the device fingerprint.
     */
    fun useAndroidId(used: Boolean) {
        isAndroidIdUsed = used
    }

    /**
     * Allows DSDK to use the device serial number as unique data to compute the device fingerprint.
     *
     * @param used if true, DSDK will use the device serial number to compute the device fingerprint
     */
    fun useSerial(used: Boolean) {
        // Setting this together with useAndroidId(true) selects SERIAL_WITH_ANDROID_ID instead of
        // either single source.
        isSerialUsed = used
    }

    /**
     * Allows DSDK to use the hardware fingerprint type to compute the device fingerprint.
     *
     * @param used if true, DSDK will use the hardware fingerprint type.
     */
    fun useHardware(used: Boolean) {
        // This takes effect only when neither serial nor Android ID is enabled, since
        // getFingerprint checks those first and returns before reaching hardware.
        isHardwareUsed = used
    }
}
