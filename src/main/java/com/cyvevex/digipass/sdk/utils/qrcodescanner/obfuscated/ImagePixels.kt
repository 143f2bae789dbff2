/*
 * Converts images into the pixel arrays the native decoders take. Camera frames and bitmaps become
 * packed ARGB ints, one per pixel in row order, and those ints become either one grey byte or four
 * RGBA bytes per pixel. Plane reads go through at(), which applies each plane's row and pixel
 * strides and reads bytes unsigned.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import androidx.camera.core.ImageProxy
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException

/**
 * ARGB pixels of a camera image, row by row: YUV_420_888 (the camera's own format) or RGBA_8888.
 */
internal fun ImageProxy.argbPixels(): IntArray {
    val pixels = IntArray(width * height)
    val planes = planes

    for (row in 0 until height) {
        for (column in 0 until width) {
            // The format is checked for each pixel, so an unsupported format throws on the first
            // pixel. An image with zero width or height returns an empty array without any check.
            pixels[row * width + column] = when (format) {
                ImageFormat.YUV_420_888 -> {
                    val y = planes[0].at(row, column)
                    val u = planes[1].at(row / 2, column / 2) - 128
                    val v = planes[2].at(row / 2, column / 2) - 128
                    // Full-range YUV to RGB, with each chroma sample covering a 2x2 block.
                    // Example: y 100, u 128, v 200 give u 0 and v 72, so red is 200.9, green 48.6
                    // and blue 100, stored as 200, 48 and 100.
                    argb(y + 1.402f * v, y - 0.344f * u - 0.714f * v, y + 1.772f * u)
                }
                PixelFormat.RGBA_8888 -> {
                    val rgba = planes[0]
                    argb(rgba.at(row, column).toFloat(), rgba.at(row, column, 1).toFloat(), rgba.at(row, column, 2).toFloat())
                }
                else -> throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INVALID_IMAGE_FORMAT)
            }
        }
    }

    return pixels
}

/**
 * The stride equals the width, so the array is tightly packed, like the camera path's output.
 */
internal fun Bitmap.argbPixels(): IntArray =
    IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

/** One grey byte per pixel, as the QR decoder takes them. */
internal fun IntArray.greyBytes(): ByteArray =
    ByteArray(size) { ((this[it] shr 16 and 0xFF) * 299 + (this[it] shr 8 and 0xFF) * 587 + (this[it] and 0xFF) * 114).div(1000).toByte() }

/** Red, green, blue and alpha bytes per pixel, as the Cronto pre-decoder takes them. */
internal fun IntArray.rgbaBytes(): ByteArray =
    ByteArray(size * 4) { (this[it / 4] shr (if (it % 4 == 3) 24 else 16 - 8 * (it % 4))).toByte() }

/**
 * Masking with 0xFF turns the signed byte into 0..255; offset selects a byte within an RGBA pixel.
 */
private fun ImageProxy.PlaneProxy.at(row: Int, column: Int, offset: Int = 0): Int =
    buffer.get(row * rowStride + column * pixelStride + offset).toInt() and 0xFF

private fun argb(red: Float, green: Float, blue: Float): Int =
    (0xFF shl 24) or (channel(red) shl 16) or (channel(green) shl 8) or channel(blue)

/**
 * toInt truncates toward zero before clamping: 255.9 gives 255, and -3.7 gives -3 and then 0.
 */
private fun channel(value: Float): Int = value.toInt().coerceIn(0, 255)
