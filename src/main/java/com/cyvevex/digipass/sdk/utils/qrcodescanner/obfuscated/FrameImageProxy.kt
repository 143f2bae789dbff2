/*
 * Wraps a raw frame as a CameraX ImageProxy, so the scanners read it through the same plane
 * interface as CameraX images. Width, height, format and planes are fixed at construction; only
 * the crop rectangle can change. Closing just runs the supplied action. nv21 builds one over a
 * legacy preview buffer without copying it, exposing the Y, U and V planes as views into the same
 * array.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.FlashState
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import java.nio.ByteBuffer

/**
 * A camera frame handed to the scanners the way CameraX hands its images: its planes, and what
 * to do when it is closed.
 */
internal class FrameImageProxy(
    private val frameWidth: Int,
    private val frameHeight: Int,
    private val frameFormat: Int,
    private val framePlanes: Array<ImageProxy.PlaneProxy>,
    private val onClose: () -> Unit = {},
) : ImageProxy {

    private var frameCropRect = Rect(0, 0, frameWidth, frameHeight)

    // nv21 passes no action, so closing such a frame does nothing.
    override fun close() = onClose()

    override fun getCropRect(): Rect = frameCropRect

    override fun setCropRect(rect: Rect?) {
        // Null resets the crop to the whole frame.
        frameCropRect = rect ?: Rect(0, 0, frameWidth, frameHeight)
    }

    override fun getFormat(): Int = frameFormat

    override fun getWidth(): Int = frameWidth

    override fun getHeight(): Int = frameHeight

    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = framePlanes

    // Fixed metadata: zero timestamp and rotation, identity transform.
    override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 0, Matrix(), FlashState.UNKNOWN)

    override fun getImage(): Image? = null

    class Plane(private val data: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : ImageProxy.PlaneProxy {

        override fun getRowStride(): Int = rowStride

        override fun getPixelStride(): Int = pixelStride

        override fun getBuffer(): ByteBuffer = data
    }

    companion object {

        /**
         * A frame in NV21, the legacy camera's preview format: the Y plane, then V and U
         * interleaved at half resolution.
         */
        fun nv21(data: ByteArray, width: Int, height: Int): FrameImageProxy {
            val ySize = width * height

            // Example for 4x2: ySize is 8, and the 12-byte array holds V at 8 and 10 and U at 9
            // and 11. The U plane starts at 9 with length 3, and the V plane starts at 8 with
            // length 4. Both step 2 bytes per pixel and width bytes per chroma row, as the at()
            // lookup expects.
            return FrameImageProxy(width, height, ImageFormat.YUV_420_888, arrayOf(
                Plane(ByteBuffer.wrap(data, 0, ySize).slice(), width, 1),
                Plane(ByteBuffer.wrap(data, ySize + 1, ySize / 2 - 1).slice(), width, 2),
                Plane(ByteBuffer.wrap(data, ySize, ySize / 2).slice(), width, 2)))
        }
    }
}
