/*
 * Drives camera2 for the QR scanner. openCamera picks the back camera and a frame size, sets up an
 * ImageReader whose frames go to scanFrame, and opens the camera asynchronously. Once the camera
 * is open, startPreview builds a session that feeds both the preview surface and the reader. All
 * camera and reader callbacks are posted to one main-looper handler. closeCamera clears device and
 * reader, and the asynchronous callbacks compare against those fields, so a camera or session that
 * arrives after a close, or after a newer openCamera, is dropped.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.SurfaceHolder
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException

/**
 * The scanner on camera2: the back camera's preview on the view, and its YUV frames through an
 * ImageReader to the scanner. Frames are kept at most 1280 x 720 pixels.
 */
internal class Camera2ScannerView(context: Context) : CameraScannerView(context) {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Main looper, so the reader and camera callbacks run on the main thread, where the device and
     * reader fields are also compared.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var device: CameraDevice? = null
    private var reader: ImageReader? = null

    // The activity checks the camera permission before it creates this view.
    @SuppressLint("MissingPermission")
    override fun openCamera(holder: SurfaceHolder) {
        // Takes the first back-facing camera in the list; with none, the scanner fails at once
        // with CAMERA_NOT_AVAILABLE.
        val cameraId = cameraManager.cameraIdList.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE)

        // Picks the largest YUV size of at most 1280 x 720 pixels by area. Example: with
        // 1920x1080, 1280x720 and 640x480 offered, 1920x1080 (2,073,600 pixels) is over 921,600
        // and 1280x720 is chosen. With no configuration map, or no size small enough, 640x480 is
        // used.
        val size = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888)
            ?.filter { it.width * it.height <= 1280 * 720 }
            ?.maxByOrNull { it.width * it.height }
            ?: Size(640, 480)
        // Gives the preview surface the same size as the frames the reader receives.
        holder.setFixedSize(size.width, size.height)

        // Holds at most 2 images. acquireLatestImage below takes the newest one and drops older
        // queued ones, so a slow scan skips frames rather than stalling the camera.
        val imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
        imageReader.setOnImageAvailableListener({
            // Null when no new image is ready; the listener then just returns.
            val image = it.acquireLatestImage() ?: return@setOnImageAvailableListener
            val planes = image.planes.map { plane -> FrameImageProxy.Plane(plane.buffer, plane.rowStride, plane.pixelStride) }
            // image::close is handed over with the frame, so the image stays open until that
            // closer runs, and the reader can hold only 2 images at once.
            scanFrame(FrameImageProxy(image.width, image.height, image.format, planes.toTypedArray(), image::close))
        }, handler)
        reader = imageReader

        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // A close or a newer openCamera replaced reader while this camera was opening. The
                // camera is stale, so it is closed instead of used.
                if (reader !== imageReader) {
                    camera.close()
                    return
                }
                device = camera
                try {
                    // One session sends frames to both the preview surface and the reader.
                    startPreview(camera, listOf(holder.surface, imageReader.surface))
                } catch (e: Exception) {
                    cameraFailed(e)
                }
            }

            // Closes the device without reporting a failure; device keeps its reference until
            // closeCamera.
            override fun onDisconnected(camera: CameraDevice) = camera.close()

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                // The int error code is not forwarded, and there is no exception to pass.
                cameraFailed(null)
            }
        }, handler)
    }

    /**
     * The suppression covers the list-of-surfaces createCaptureSession overload used below.
     */
    @Suppress("DEPRECATION")
    private fun startPreview(camera: CameraDevice, targets: List<android.view.Surface>) {
        camera.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A session for a camera that has already been closed or replaced is ignored.
                if (device !== camera) return
                try {
                    val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    targets.forEach(request::addTarget)
                    // Continuous autofocus keeps refocusing as the distance to a code changes,
                    // without a trigger request.
                    request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    // Repeats the preview request with no capture callback; frames reach the
                    // reader through its own listener.
                    session.setRepeatingRequest(request.build(), null, handler)
                } catch (e: Exception) {
                    cameraFailed(e)
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) = cameraFailed(null)
        }, handler)
    }

    /**
     * Callable when nothing is open, because both fields are null-checked. Nulling reader makes a
     * pending onOpened close its late camera.
     */
    override fun closeCamera() {
        device?.close()
        device = null
        reader?.close()
        reader = null
    }
}
