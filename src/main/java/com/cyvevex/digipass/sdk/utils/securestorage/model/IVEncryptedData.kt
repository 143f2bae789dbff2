package com.cyvevex.digipass.sdk.utils.securestorage.model

/**
 * A value encrypted with AES-GCM: the IV it was encrypted with, and the ciphertext with its tag.
 */
class IVEncryptedData(val iv: ByteArray, val encryptedData: ByteArray)
