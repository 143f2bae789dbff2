/*
 * Runs QRCodeScannerSDKActivity under Robolectric, with the camera feature, permission and camera
 * info set up by launch before the activity is created. preview() digs the camera SurfaceView out
 * of the layout, so tests can fire its surface callbacks and feed it frames. Results are read back
 * from the shadowed activity's result code and intent, and errorCode unpacks the exception that an
 * error result carries. The tests cover a decoded frame, the Camera2 path, and the ways a scan
 * ends without a code.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.ViewGroup
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.Camera2ScannerView
import com.cyvevex.image.generator.ImageGeneratorSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * The legacy android.hardware.Camera API used by the shadows is deprecated.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class QRCodeScannerSDKActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Feature and permission are set before the activity is built because setup() runs create,
     * start and resume, where they are read. One back camera with orientation 90 is always
     * registered for the legacy API.
     */
    private fun launch(cameraFeature: Boolean = true, granted: Boolean = true, extras: Intent.() -> Unit = {}): QRCodeScannerSDKActivity {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, cameraFeature)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val intent = Intent(app, QRCodeScannerSDKActivity::class.java).apply(extras)
        return Robolectric.buildActivity(QRCodeScannerSDKActivity::class.java, intent).setup().get()
    }

    /**
     * Assumes the content view's first child is a ViewGroup whose first child is the preview.
     */
    private fun preview(activity: Activity): SurfaceView =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView

    private fun errorCode(activity: Activity): Int {
        // An error result must carry RESULT_ERROR before its exception extra is read.
        assertEquals(QRCodeScannerSDKConstants.RESULT_ERROR, shadowOf(activity).resultCode)
        val exception = shadowOf(activity).resultIntent.getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION)
        return (exception as QRCodeScannerSDKException).errorCode
    }

    @Test
    fun previewFramesOfAQrCodeEndTheScanWithItsContent() {
        val text = "otpauth://totp/scanner?secret=JBFHX9CSUMMI2IFV"
        val activity = launch {
            putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, 3)
            putExtra(QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY, true)
        }
        assertTrue(activity.isOverlayEnabled)
        // With the overlay on, the preview's parent holds two children.
        assertEquals(2, (preview(activity).parent as ViewGroup).childCount)

        // The preview surface appears, the camera opens and sends an NV21 frame: the code in the grey plane.
        val preview = preview(activity)
        val holder = shadowOf(preview).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The private camera field is read by reflection; it is set once surfaceCreated has opened
        // the camera.
        val camera = preview.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(preview) as Camera
        val size = camera.parameters.previewSize
        val code = ImageGeneratorSDK.generateBWQRCode(size.height, text, 3).image
        // An NV21 frame is width*height luma bytes followed by half as many interleaved chroma
        // bytes, so 640x480 needs 460800 bytes. The value 128 gives mid grey with neutral colour.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        // The QR code is drawn into the top-left of the luma plane. toByte keeps the blue byte,
        // which is 0 for black and 255 for white. The code's side equals the preview height, so it
        // fits the rows.
        for (y in 0 until code.height) for (x in 0 until code.width) frame[y * size.width + x] = code.getRGB(x, y).toByte()
        shadowOf(camera).invokePreviewCallback(frame)

        // The result can arrive after work off the main thread, so the looper is drained
        // repeatedly for up to 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(text, shadowOf(activity).resultIntent.getStringExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT))
        // The result reports 1 for a QR code even though type 3 was requested.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, 0))
    }

    @Test
    fun aFullBackCameraGoesThroughCamera2() {
        // A back-facing camera at FULL hardware level in CameraManager makes the activity use
        // Camera2ScannerView.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)

        val activity = launch()
        val preview = preview(activity)
        assertTrue(preview is Camera2ScannerView)
        val holder = shadowOf(preview).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        shadowOf(Looper.getMainLooper()).idle()
        // Opening the Camera2 surface must not end the scan with an error.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deniedPermissionNoCameraOrBackEndTheScan() {
        // Each of these launches ends at once with its own error code.
        assertEquals(QRCodeScannerSDKErrorCodes.PERMISSION_DENIED, errorCode(launch(granted = false)))
        assertEquals(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE, errorCode(launch(cameraFeature = false)))

        val activity = launch()
        assertFalse(activity.isOverlayEnabled)
        // The back key is consumed and ends the scan as cancelled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
