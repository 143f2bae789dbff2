package com.cyvevex.digipass.sdk.utils.devicebinding

import android.content.Context
import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.DeviceIdentifiers
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK
import com.cyvevex.digipass.sdk.utils.utilities.internal.Util
import java.nio.charset.Charset
import kotlin.jvm.JvmStatic

@Deprecated("")
object DeviceBindingSDK {
    const val VERSION = "5.8.0"

    /**
     * Fetch a device fingerprint dependent of the device hardware.
     *
     * @param params [DeviceBindingSDKParams] Parameters for the device fingerprint generation.
     *                 - [DeviceBindingSDKParams.context] The application context.
     *                 - [DeviceBindingSDKParams.salt] A personalized string to add randomness to the process.
     *                 - [DeviceBindingSDKParams.isAndroidIdUsed]  if true, DSDK will use the Android ID to compute the device fingerprint.
     *                 - [DeviceBindingSDKParams.isSerialUsed] If true, it allows DSDK to use the device serial number to compute the fingerprint.
     *                 - [DeviceBindingSDKParams.isHardwareUsed] If true, the [DeviceBinding.FingerprintType.HARDWARE] fingerprint is computed.
     *
     * @return The device fingerprint.
     *
     * @throws [DeviceBindingSDKException] with error code:
     *   - [DeviceBindingSDKErrorCodes.CONTEXT_NULL] In case the [DeviceBindingSDKParams.context] value is null.
     *   - [DeviceBindingSDKErrorCodes.SALT_NULL] In case the [DeviceBindingSDKParams.salt] value is null.
     *   - [DeviceBindingSDKErrorCodes.UNIQUE_DATA_UNDEFINED] In case no unique data option has been selected.
     *   - [DeviceBindingSDKErrorCodes.PARAMETERS_NULL] In case the [DeviceBindingSDKParams] object is null.
     *   - [DeviceBindingSDKErrorCodes.INTERNAL_ERROR] In case an internal error occurred. Please contact support if this happens.
     */
    @Deprecated("This method is no longer acceptable for generating fingerprints.\n" +
            " Use the [DeviceBinding.createFingerprint] to get an instance of the DeviceBinding " +
            "andthen use [DeviceBinding.fingerprint] to fetch the fingerprint.")
    @Throws(DeviceBindingSDKException::class)
    @JvmStatic
    fun getFingerprint(params: DeviceBindingSDKParams?): String {
        // Checks run in a fixed order: params, then context, then salt. A null params object
        // reports PARAMETERS_NULL even when context and salt would also be null. Unlike
        // DeviceBinding.fingerprint, this path rejects a null salt.
        val p = params ?: throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.PARAMETERS_NULL)
        val context = p.context ?: throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.CONTEXT_NULL)
        val salt = p.salt ?: throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.SALT_NULL)

        when {
            // Branch order decides precedence. Both flags set selects the combined type. Serial or
            // Android ID alone beats hardware, so HARDWARE is reached only when neither is set.
            // For example, isSerialUsed plus isHardwareUsed yields SERIAL.
            p.isAndroidIdUsed && p.isSerialUsed -> {
                return DeviceBinding.createDeviceBinding(
                    context,
                    DeviceBinding.FingerprintType.SERIAL_WITH_ANDROID_ID
                ).fingerprint(salt)
            }
            p.isSerialUsed -> {
                return DeviceBinding.createDeviceBinding(context, DeviceBinding.FingerprintType.SERIAL)
                    .fingerprint(salt)
            }
            p.isAndroidIdUsed -> {
                return DeviceBinding.createDeviceBinding(context, DeviceBinding.FingerprintType.ANDROID_ID)
                    .fingerprint(salt)
            }
            p.isHardwareUsed -> {
                return DeviceBinding.createDeviceBinding(context, DeviceBinding.FingerprintType.HARDWARE)
                    .fingerprint(salt)
            }
            else -> throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.UNIQUE_DATA_UNDEFINED)
        }
    }

    /**
     * Fetch a device fingerprint dependent of the device hardware.
     *
     * @param salt A personalized string to add randomness to the process.
     * @param context The application context.
     *
     * @return The device fingerprint.
     *
     * @throws [DeviceBindingSDKException] with error code:
     *   - [DeviceBindingSDKErrorCodes.CONTEXT_NULL] In case context is null.
     *   - [DeviceBindingSDKErrorCodes.PERMISSION_DENIED] In case the required permission was not granted by the user.
     *   - [DeviceBindingSDKErrorCodes.INTERNAL_ERROR] In case an internal error occurred. Please contact support if this happens.
     */
    @Deprecated("This method is no longer acceptable for getting fingerprints.\n" +
            " Use the [DeviceBinding.createFingerprint] to get an instance of the DeviceBinding " +
            "andthen use [DeviceBinding.fingerprint] to fetch the fingerprint.")
    @Throws(DeviceBindingSDKException::class)
    @JvmStatic
    fun getDeviceFingerprint(salt: String?, context: Context?): String {
        // Every step sits inside the try so that each failure leaves as a
        // DeviceBindingSDKException.
        return try {
            // This throws inside the try, and the first catch rethrows it unchanged rather than
            // wrapping it as INTERNAL_ERROR.
            context ?: throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.CONTEXT_NULL)
            val identifiers = DeviceIdentifiers()
            val uniqueId = identifiers.androidId(context)
            // A missing serial adds the literal text "null", while a null salt adds nothing. For
            // example, uniqueId "abc", no serial and salt "s" hash the string "abcnulls".
            val serial = identifiers.serial(context) ?: "null"
            val hashInput = uniqueId + serial + (salt ?: "")

            // Algorithm identifier 3 of UtilitiesSDK.hash
            val result =
                UtilitiesSDK.hash(
                    3.toByte(),
                    hashInput.toByteArray(Charset.forName("UTF-8"))
                )
            // Any non-zero return code from the hash call counts as failure, and the output data
            // is then ignored.
            if (result.returnCode != 0) {
                throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.INTERNAL_ERROR)
            }
            Util.bytesToHexa(result.outputData)
        } catch (e: DeviceBindingSDKException) {
            // Catch order matters. Exceptions already carrying a code pass through, a
            // SecurityException from any step becomes PERMISSION_DENIED, and anything else becomes
            // INTERNAL_ERROR with the cause kept.
            throw e
        } catch (e: SecurityException) {
            throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.PERMISSION_DENIED)
        } catch (e: Exception) {
            throw DeviceBindingSDKException(DeviceBindingSDKErrorCodes.INTERNAL_ERROR, e)
        }
    }
}
