/*
 * Walks an exception's cause chain looking for a keystore failure, so the core can tell keystore
 * errors apart from other failures.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated

import android.os.Build
import android.security.KeyStoreException

/**
 * Keystore code of a failure: the numeric code of the first [KeyStoreException] in the cause chain,
 * null when there is none (Android gives the code from API 33).
 */
object KeystoreErrors {
    @JvmStatic
    fun numericCode(throwable: Throwable): Int? {
        var cause: Throwable? = throwable
        while (cause != null) {
            // Below API 33 this check never matches, so the whole chain is walked and null is
            // returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && cause is KeyStoreException) {
                return cause.numericErrorCode
            }
            cause = cause.cause
        }
        return null
    }
}
