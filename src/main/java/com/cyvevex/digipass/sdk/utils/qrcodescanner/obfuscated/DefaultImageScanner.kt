package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.dorsadex.digipass.sdk.utils.imagescanner.ImageScanner

/**
 * Scans for a code of unknown type: Cronto first, then QR.
 */
internal class DefaultImageScanner : ImageScanner {

    override fun scanImage(image: ImageProxy): ImageScanner.DecodingResult =
        CrontoImageScanner().scanImage(image).takeIf { it.scannedImageData != null } ?: QRImageScanner().scanImage(image)

    override fun scanBitmap(bitmap: Bitmap): ImageScanner.DecodingResult =
        CrontoImageScanner().scanBitmap(bitmap).takeIf { it.scannedImageData != null } ?: QRImageScanner().scanBitmap(bitmap)
}
