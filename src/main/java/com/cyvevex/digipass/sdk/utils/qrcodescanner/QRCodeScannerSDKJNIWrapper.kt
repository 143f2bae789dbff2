/*
 * Turns a camera frame into a hex challenge string. The native library pre-decodes the image and
 * returns its payload bytes and a color point count. DecodeCrontoImage then decrypts the payload
 * with AES in CTR mode and reads a one- or two-byte length header, whose size depends on the color
 * point count. It checks that the header fits the data before cutting out the challenge and
 * hex-encoding it.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner

import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * This class wrap the call to the JNI To decode QR and QR Cronto images.
 */
internal object QRCodeScannerSDKJNIWrapper {

    /**
     * Name of the native library to be loaded.
     */
    const val NATIVE_LIBRARY_NAME = "QRCronto"

    /**
     * Decodes a QR Image.
     *
     * @param[pixelArray] Array of bytes of the image converted in grey.
     * @param[width] image width
     * @param[height] image height
     * @return the QR content
     */
    external fun DecodeQRImage(pixelArray: ByteArray, width: Int, height: Int): ByteArray?

    /**
     * Pre decodes a QR Cronto Image.
     *
     * @param[pixelArray] - Array of bytes defining the QR Cronto image
     * @param[width] - image width
     * @param[height] - image height
     * @return the result of the pre decoding, containing the pre-processed Cronto image and its color points
     */
    external fun PredecodeCrontoImage(pixelArray: ByteArray?, width: Int, height: Int): QRCodeScannerSDKJNIResult?

    /**
     * Decodes the Cronto Image. This method will first pre decode the image, then it will decrypt it
     * and extract the challenge.
     *
     * @param[pixelArray] - Array of bytes defining the QR Cronto image
     * @param[width] - image width
     * @param[height] - image height
     * @return the challenge if the QR code was valid and could be decoded, null otherwise.
     */
    fun DecodeCrontoImage(pixelArray: ByteArray?, width: Int, height: Int): String?
    {
        // Create key and initial vector
        val keyBytes = ByteArray(16)
        // Both arrays are 16 bytes: that is the AES-128 key size, and the CTR counter block must
        // match the 16-byte AES block size.
        val initialVectorBytes = ByteArray(16)

        // A null result from the native pre-decode means no image was recognised, so the whole
        // decode yields null without any decryption.
        val qrCodeScannerSDKJNIResult = PredecodeCrontoImage(pixelArray, width, height) ?: return null

        // Decrypt data
        val decrypted = decryptAesCtr(
                data = qrCodeScannerSDKJNIResult.processedCrontoImage!!,
                key = keyBytes,
                initialVector = initialVectorBytes)

        // The check must run before processCrontoPadding, which does no bounds checking. A header
        // claiming more bytes than remain would make copyOfRange throw instead of returning null.
        if (!hasValidCrontoPadding(decrypted, qrCodeScannerSDKJNIResult.codePoints))
            return null

        // The same color point count selects the header width in both the check and the
        // extraction, so the two always agree on the offset.
        return bytesToString(
                processCrontoPadding(
                        data = decrypted,
                        colorPoints = qrCodeScannerSDKJNIResult.codePoints))
    }


    /**
     * Decrypts data in CTR mode..
     *
     * @param data the data to decrypt
     * @param key the key to use
     * @param initialVector the initial vector
     *
     * @return a byte array containing the decrypted data
     */
    private fun decryptAesCtr(data: ByteArray, key:ByteArray, initialVector: ByteArray): ByteArray
    {
        val aesKey = SecretKeySpec(key, 0, key.size, "AES")
        val counterParameter = IvParameterSpec(initialVector)
        // CTR works as a stream mode, so no padding is used and the output is exactly as long as
        // the input.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey, counterParameter)
        return cipher.doFinal(data)
    }

    /**
     * Extracts the challenge, according to the number of color points the Cronto has,
     * from the processed Cronto image.
     *
     * @param data the processed image
     * @param colorPoints the number of color points
     *
     * @return a byte array containing the challenge
     */
    internal fun processCrontoPadding(data: ByteArray, colorPoints: Int): ByteArray
    {
        val dataLength: Int
        val startDataOffset:Int

        // With 25 color points the header is a single unsigned byte, so it can describe at most
        // 255 bytes; every other count uses a two-byte big-endian header.
        if (colorPoints == 25)
        {
            // Masking with 0xFF reads the byte as unsigned, for example 0xC8 gives 200 rather than
            // -56.
            dataLength = data[0].toInt() and 0xFF
            startDataOffset = 1
        }
        else
        {
            // For example, header bytes 0x01 0x02 give (1 shl 8) + 2 = 258, so the challenge is
            // read from offset 2 up to offset 260.
            dataLength =  (data[0].toInt() shl 8) + (data[1].toInt() and 0xFF)
            startDataOffset = 2
        }

        return data.copyOfRange(startDataOffset, startDataOffset + dataLength)
    }

    /**
     * Checks that the length header of the processed Cronto image describes a challenge
     * lying within the image data.
     *
     * @param data the processed image
     * @param colorPoints the number of color points
     *
     * @return true if the challenge can be extracted, false otherwise
     */
    private fun hasValidCrontoPadding(data: ByteArray, colorPoints: Int): Boolean
    {
        val startDataOffset = if (colorPoints == 25) 1 else 2
        if (data.size < startDataOffset)
            return false

        val dataLength = if (colorPoints == 25)
            data[0].toInt() and 0xFF
        else
            (data[0].toInt() shl 8) + (data[1].toInt() and 0xFF)

        // For example, with 25 color points, 10 bytes of data and header 0x05, the result is 5 ≤
        // 9, which is valid. A header of 0x0A would be rejected. The negative case catches a
        // two-byte header whose first byte is unmasked and sign-extended.
        return dataLength >= 0 && dataLength <= data.size - startDataOffset
    }


    /**
     * Converts an array of bytes to a string.
     *
     * @param data the array to convert
     * @return a string containing the data
     */
    internal fun bytesToString(data: ByteArray): String
    {
        val stringBuilder = StringBuilder()

        for (byte in data)
        {
            // Each byte is masked to 0..255 before conversion, so negative bytes never produce an
            // eight-digit hex string.
            var hex = java.lang.Integer.toHexString(byte.toInt() and 0xff).uppercase(Locale.ROOT)

            // Values below 0x10 come out as one digit, for example 0x0A becomes A. A leading zero
            // is added so that every byte takes exactly two characters.
            if ((hex.length % 2) == 1)
                hex = "0$hex"

            stringBuilder.append(hex)
        }

        return stringBuilder.toString().uppercase(Locale.ROOT)
    }
}
