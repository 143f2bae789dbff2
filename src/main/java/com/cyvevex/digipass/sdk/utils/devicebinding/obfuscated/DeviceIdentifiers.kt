/*
 * Reads raw device identifiers straight from the platform with no caching, leaving the core to
 * decide how to keep or combine them.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Reads the device's own identifiers.
 */
class DeviceIdentifiers {
    /**
     * The Android ID, unique to the app signing key, the user and the device.
     */
    fun androidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The hardware serial number, or null when the device gives none. Reading it needs
     * READ_PHONE_STATE: without it a SecurityException is thrown, as Build.getSerial does.
     */
    @Suppress("DEPRECATION")
    fun serial(context: Context): String? {
        // The permission is checked up front so every version behaves alike, and the
        // SecurityException thrown here is what the core's serial turns into a random ID.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("READ_PHONE_STATE is not granted")
        }
        val serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
        // Empty text and the platform's unknown marker both count as no serial and are returned as
        // null.
        return serial?.takeIf { it.isNotEmpty() && it != Build.UNKNOWN }
    }
}
