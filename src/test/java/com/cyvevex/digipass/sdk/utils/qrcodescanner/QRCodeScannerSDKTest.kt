/*
 * Checks QRCodeScannerSDK's two decoders, decodeBitmap and decodeImage, on the same generated
 * images. bitmap turns a BufferedImage into an Android Bitmap, and proxy repacks that Bitmap's
 * pixels as a one-plane camera frame. A result carries the data and a format of 1 for QR or 2 for
 * Cronto, or null and -1 when nothing is read. Bad arguments throw a QRCodeScannerSDKException
 * whose code assertCode checks.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import androidx.camera.core.ImageProxy
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.FrameImageProxy
import com.cyvevex.image.generator.ImageGeneratorSDK
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRCodeScannerSDKTest {

    /**
     * Builds a fixed hex string for a given byte count: byte i is (i*53+7) mod 256, so it starts
     * 07 3C 71, and 60 bytes give 120 digits.
     */
    private fun hex(bytes: Int) = (0 until bytes).joinToString("") { "%02X".format((it * 53 + 7) and 0xFF) }

    /**
     * getRGB returns ARGB ints, which an ARGB_8888 bitmap takes as they are.
     */
    private fun bitmap(image: BufferedImage): Bitmap =
        Bitmap.createBitmap(image.getRGB(0, 0, image.width, image.height, null, 0, image.width), image.width, image.height, Bitmap.Config.ARGB_8888)

    /** The same pixels as a camera image in RGBA_8888, as CameraX's image analysis can deliver them. */
    private fun proxy(bitmap: Bitmap, format: Int = PixelFormat.RGBA_8888): ImageProxy {
        val argb = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val rgba = ByteBuffer.allocate(argb.size * 4)
        // Reorders each ARGB int into R, G, B, A bytes; opaque black 0xFF000000 becomes 00 00 00
        // FF.
        argb.forEach { rgba.put((it shr 16).toByte()).put((it shr 8).toByte()).put(it.toByte()).put((it ushr 24).toByte()) }
        // A single plane with a row stride of width*4 and a pixel stride of 4. The format is only
        // a label, so passing JPEG with the same bytes exercises the format check.
        return FrameImageProxy(bitmap.width, bitmap.height, format, arrayOf(FrameImageProxy.Plane(rgba, bitmap.width * 4, 4)))
    }

    private fun assertResult(data: String?, format: Int, result: QRCodeScannerSDK.QRCodeScannerSDKDecodingResultData) {
        assertEquals(data, result.scannedImageData)
        assertEquals(format, result.scannedImageFormat)
    }

    @Test
    fun decodesQrCodesAndCrontoSigns() {
        val text = "otpauth://totp/user@example?secret=JBFHX9CSUMMI2IFV"
        // Each entry is the image, the data it must decode to, and the expected format.
        val codes = listOf(
            Triple(bitmap(ImageGeneratorSDK.generateBWQRCode(240, text, 2).image), text, 1),
            Triple(bitmap(ImageGeneratorSDK.generateCrontoSign(6, hex(60))), hex(60), 2),
            Triple(bitmap(ImageGeneratorSDK.generateCrontoSign(5, hex(95), false)), hex(95), 2),
            Triple(bitmap(ImageGeneratorSDK.generateDynamicCrontoImage(3, hex(420), true)), hex(420), 2),
        )
        for ((image, data, format) in codes) {
            // Its own type, then both (Cronto first, then QR).
            for (codeType in listOf(format, 3)) {
                assertResult(data, format, QRCodeScannerSDK.decodeBitmap(image, codeType))
                assertResult(data, format, QRCodeScannerSDK.decodeImage(proxy(image), codeType))
            }
        }
    }

    private fun assertCode(code: Int, call: () -> Unit) {
        try {
            call()
            // The AssertionError from fail is not caught here, so a call that throws nothing fails
            // the test.
            fail("expected $code")
        } catch (e: QRCodeScannerSDKException) {
            assertEquals(code, e.errorCode)
        }
    }

    @Test
    fun noCodeBadTypeNoImageOrBadFormat() {
        // An all-black image with no code in it.
        val blank = bitmap(BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB))
        val qr = bitmap(ImageGeneratorSDK.generateBWQRCode(120, "ABC", 1).image)
        val sign = bitmap(ImageGeneratorSDK.generateCrontoSign(4, hex(10)))
        assertResult(null, -1, QRCodeScannerSDK.decodeBitmap(blank, 3))
        assertResult(null, -1, QRCodeScannerSDK.decodeImage(proxy(blank), 3))
        // A code of the other type is not read.
        assertResult(null, -1, QRCodeScannerSDK.decodeBitmap(qr, 2))
        assertResult(null, -1, QRCodeScannerSDK.decodeImage(proxy(sign), 1))

        // The code type is checked before the image.
        assertCode(QRCodeScannerSDKErrorCodes.INVALID_CODE_TYPE) { QRCodeScannerSDK.decodeBitmap(null, 0) }
        assertCode(QRCodeScannerSDKErrorCodes.INVALID_CODE_TYPE) { QRCodeScannerSDK.decodeImage(proxy(blank), 4) }
        assertCode(QRCodeScannerSDKErrorCodes.INVALID_IMAGE) { QRCodeScannerSDK.decodeBitmap(null, 1) }
        assertCode(QRCodeScannerSDKErrorCodes.INVALID_IMAGE) { QRCodeScannerSDK.decodeImage(null, 3) }
        // RGBA bytes labelled as JPEG are rejected on their format.
        assertCode(QRCodeScannerSDKErrorCodes.INVALID_IMAGE_FORMAT) { QRCodeScannerSDK.decodeImage(proxy(qr, ImageFormat.JPEG), 1) }
    }
}
