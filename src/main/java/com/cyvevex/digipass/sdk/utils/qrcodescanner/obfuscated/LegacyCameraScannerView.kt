/*
 * Implements the camera hooks of CameraScannerView with android.hardware.Camera. openCamera picks
 * the camera and starts it on the surface. Each preview frame is wrapped as an NV21
 * FrameImageProxy and passed to scanFrame. closeCamera releases everything.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException

/**
 * The scanner on the legacy camera API: the back camera's preview on the view, its NV21 preview
 * frames to the scanner.
 */
@Suppress("DEPRECATION")
internal class LegacyCameraScannerView(context: Context) : CameraScannerView(context), Camera.PreviewCallback {

    private var camera: Camera? = null
    private var previewSize: Camera.Size? = null

    override fun openCamera(holder: SurfaceHolder) {
        val info = Camera.CameraInfo()
        // The first camera facing back is used. If there is none, the exception reaches
        // cameraFailed through surfaceCreated.
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE)

        val displayDegrees = (display?.rotation ?: 0) * 90
        camera = Camera.open(cameraId).apply {
            // The default preview size is kept, and frames are interpreted with it.
            previewSize = parameters.previewSize
            // Example: sensor orientation 90 with the display at rotation 1 (90 degrees) gives (90
            // - 90 + 360) % 360 = 0.
            setDisplayOrientation((info.orientation - displayDegrees + 360) % 360)
            setPreviewDisplay(holder)
            setPreviewCallback(this@LegacyCameraScannerView)
            startPreview()
        }
    }

    override fun closeCamera() {
        camera?.apply {
            // The callback is cleared before the preview stops, so no frame arrives during
            // release. Nulling camera afterwards makes a second call do nothing.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        // A frame with no known size or no data is skipped.
        val size = previewSize ?: return
        scanFrame(FrameImageProxy.nv21(data ?: return, size.width, size.height))
    }
}
