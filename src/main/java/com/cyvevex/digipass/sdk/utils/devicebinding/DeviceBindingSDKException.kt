package com.cyvevex.digipass.sdk.utils.devicebinding

import com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated.KeystoreErrors

/**
 * An instance of this class is thrown to the caller of [DeviceBinding] or [DeviceBindingSDK] methods
 * in case of error.
 *
 * See [DeviceBindingSDKErrorCodes] for the possible values.
 *
 * You can optionally access the error's details through the [message] attribute, to
 * get more information to transmit to support in case you are requested to do so.
 *
 * @param errorCode An integer representing the error that was thrown. One of [DeviceBindingSDKErrorCodes]
 * @param cause The throwable corresponding to [errorCode]. Defaults to a generic [Throwable].
 */
class DeviceBindingSDKException @JvmOverloads constructor(
    val errorCode: Int,
    cause: Throwable? = Throwable()
) : Exception(cause) {

    /**
     * If applicable, [errorCode] will be described and paired to a KeystoreException code.
     */
    internal val keystoreErrorCode: Int? = cause?.let {
        // This is null only when cause is null. Otherwise the code comes from inspecting the
        // cause.
        KeystoreErrors.numericCode(it)
    }

    /**
     * The text is built once at construction, so message never changes afterwards. With the
     * default cause it reads like "Device Binding error -4401".
     */
    private val details: String = StringBuilder().apply {
        append("Device Binding error $errorCode")
        keystoreErrorCode?.let {
            append(" (internal Keystore code: $it)")
        }
        var throwable = cause
        // if it's the default throwable and it has no message, indicate we
        // don't want to display it
        if (throwable?.message == null && throwable?.javaClass == Throwable::class.java) {
            // Only a bare Throwable with no message is dropped. A subclass, or a Throwable with a
            // message, is still appended.
            throwable = null
        }
        if (throwable != null) {
            append(" - ${throwable.toString()}")
        }
    }.toString()

    override val message: String get() = details

    companion object
}
