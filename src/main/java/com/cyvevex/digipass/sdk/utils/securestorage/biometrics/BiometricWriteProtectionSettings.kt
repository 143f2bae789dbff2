package com.cyvevex.digipass.sdk.utils.securestorage.biometrics

import androidx.fragment.app.FragmentActivity
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKErrorCodes

/**
 * The biometric prompt that protects a write, and that opens the written storage again.
 *
 * @param fragmentActivity The activity showing the prompt. Null gives
 * [SecureStorageSDKErrorCodes.INITIALIZATION_FRAGMENTACTIVITY_NULL].
 * @param title The title of the prompt.
 * @param negativeButtonText The text of the button that cancels the prompt.
 * @param timeout Seconds the prompt waits for the user before it is withdrawn. It must be above 0,
 * otherwise [SecureStorageSDKErrorCodes.INVALID_TIMEOUT_VALUE].
 * @param subtitle An optional subtitle of the prompt.
 * @param description An optional description of the prompt.
 */
class BiometricWriteProtectionSettings @JvmOverloads constructor(
    val fragmentActivity: FragmentActivity?,
    val title: String,
    val negativeButtonText: String,
    val timeout: Int,
    val subtitle: String? = null,
    val description: String? = null
)
