package com.cyvevex.digipass.sdk.utils.devicebinding.obfuscated

/**
 * Fingerprint text: the bytes as upper-case hexadecimal, two digits a byte.
 */
object Hex {
    @JvmStatic
    fun upperCase(data: ByteArray?): String {
        val text = StringBuilder()
        data?.forEach { text.append(String.format("%02X", it)) }
        return text.toString()
    }
}
