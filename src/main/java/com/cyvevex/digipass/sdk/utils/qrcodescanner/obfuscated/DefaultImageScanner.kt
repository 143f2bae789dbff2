/*
 * Both methods ignore their input and return type UNKNOWN with null data, so this scanner never
 * yields a result and never throws; the image is not read or closed.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.dorsadex.digipass.sdk.utils.imagescanner.ImageScanner

/**
 * The scanner for an unknown code type: it decodes nothing.
 */
internal class DefaultImageScanner : ImageScanner {

    override fun scanImage(image: ImageProxy): ImageScanner.DecodingResult = ImageScanner.DecodingResult(ImageScanner.CodeType.UNKNOWN, null)

    override fun scanBitmap(bitmap: Bitmap): ImageScanner.DecodingResult = ImageScanner.DecodingResult(ImageScanner.CodeType.UNKNOWN, null)
}
