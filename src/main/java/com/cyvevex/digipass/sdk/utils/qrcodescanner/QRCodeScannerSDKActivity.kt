/*
 * Runs a full-screen camera scanner and returns its outcome to the caller through the activity
 * result. onCreate checks the runtime grant, the camera feature, the manifest declaration and the
 * native library, then installs an empty container. Each onResume builds a new scanner view inside
 * that container, and onPause stops it. A scan, the back key or any failure sets a result and then
 * finishes the activity. Every failure goes through onExceptionThrown, which wraps non-SDK
 * throwables as INTERNAL_ERROR and replies with RESULT_ERROR.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.Camera2ScannerView
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.CameraScannerView
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.ImageScannerCallback
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.LegacyCameraScannerView
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.ScannerOverlayView

/**
 * QR Code Scanner SDK activity.
 */
@Deprecated(message = "Use CameraX + QRCodeScannerSDK decode functions instead")
public class QRCodeScannerSDKActivity: Activity(), ImageScannerCallback {

    /**
     * The active scanner view. A new one is created on every resume, and onPause and stopScanning
     * set it back to null, so null means no camera view is running.
     */
    private var scanner: CameraScannerView? = null
    /**
     * Assigned only when the launching intent sets EXTRA_SCANNER_OVERLAY to true. Nothing shown
     * resets it to null.
     */
    private var overlay: ScannerOverlayView? = null
    /**
     * Read from the intent on each resume, defaulting to true.
     */
    private var vibrateOnScan: Boolean = false
    /**
     * Set at the end of onCreate. It stays null if an earlier check failed, so the safe calls in
     * onResume then add no views.
     */
    private var overlayContainer: FrameLayout? = null

    /**
     * Becomes true once an overlay view has been created.
     */
    public val isOverlayEnabled: Boolean
        get() = overlay != null

    private fun declaresCameraPermission(): Boolean {
        // Reads the permissions requested in the app manifest, which is a different check from the
        // runtime grant in onCreate.
        val requestedPermissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions

        var isPermissionDeclared = false
        // A null array means the app requests no permissions, so the method returns false.
        if (requestedPermissions != null) {
            for (permission in requestedPermissions) {
                if (permission == android.Manifest.permission.CAMERA) {
                    isPermissionDeclared = true
                    break
                }
            }
        }

        return isPermissionDeclared
    }

    // A back-facing camera with full or level 3 hardware support allows the camera2 based scanner
    private fun hasUsableCamera(): Boolean {
        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val cameraHwLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                val cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // A single camera without either characteristic ends the whole search with false,
                // even if a later camera would qualify.
                if (cameraFacing == null || cameraHwLevel == null) {
                    return false
                }
                if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (cameraHwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                        return true
                    }
                    // LEVEL_3 exists only from API 24. A back camera reporting LIMITED or LEGACY
                    // matches neither branch, so the loop moves on to the next camera.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cameraHwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                        return true
                    }
                }
            }
            return false
        } catch (e: CameraAccessException) {
            // If the cameras can't be queried, the method reports no usable camera, and onResume
            // falls back to the legacy view.
            return false
        }
    }

    /**
     * Callers must call setResult before this method, because finish returns whichever result was
     * set last.
     */
    private fun stopScanning() {
        scanner?.stop()
        scanner = null

        finish()
    }

    /*
     * Activity callback implementations
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The checks run in order and stop at the first failure. onExceptionThrown then replies
        // with that error code and finishes.
        try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            // The runtime grant is checked only for apps targeting API 23 or later.
            if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.PERMISSION_DENIED)
                }
            }

            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE)
            }

            if (!declaresCameraPermission()) {
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.PERMISSION_DENIED)
            }

            // Evaluated once, when the companion object is initialized.
            if (!nativeLibraryLoaded) {
                throw QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.NATIVE_LIBRARY_NOT_LOADED)
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // The container lives across resumes, so each onResume can replace its contents.
            overlayContainer = FrameLayout(this)
            setContentView(overlayContainer)
        } catch (e: Exception) {
            onExceptionThrown(e)
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // Defaults to QR_CODE when the extra is missing. The value is passed on here without
            // any range check.
            val codeType = intent.getIntExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.QR_CODE)

            vibrateOnScan = intent.getBooleanExtra(QRCodeScannerSDKConstants.EXTRA_VIBRATE, true)

            // The camera2-based view is used only when a back camera with FULL or LEVEL_3 support
            // was found.
            val newScanner: CameraScannerView =
                if (hasUsableCamera()) {
                    Camera2ScannerView(this)
                } else {
                    LegacyCameraScannerView(this)
                }
            scanner = newScanner

            newScanner.setImageScannerCallback(this)
            newScanner.setCodeType(codeType)

            // Removes the scanner and overlay from the previous resume. The overlay is added after
            // the scanner, so it is the topmost child of the FrameLayout.
            overlayContainer?.removeAllViews()
            overlayContainer?.addView(newScanner)

            if (intent.getBooleanExtra(QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY, false)) {
                // The default is black with alpha 153 of 255, which is about 60% opacity.
                val overlayColor = intent.getIntExtra(QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY_COLOR, Color.argb(153, 0, 0, 0))
                overlay = ScannerOverlayView(this, overlayColor)
                overlayContainer?.addView(overlay)
            }
        } catch (e: Exception) {
            onExceptionThrown(e)
        }
    }

    override fun onPause() {
        super.onPause()

        try {
            // Releases the camera while paused. The next onResume creates a fresh view.
            scanner?.stop()
            scanner = null
        } catch (e: Exception) {
            onExceptionThrown(e)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key cancels the scan and is consumed, since the method returns true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setResult(RESULT_CANCELED)
                stopScanning()

                return true
            } catch (e: Exception) {
                onExceptionThrown(e)
            }
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
            // Camera and focus keys are consumed so they never reach the default handling.
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /*
     * ImageScannerCallback implementations
     */

    @Suppress("DEPRECATION")
    override fun onScannedImage(result: String?, codeType: Int) {
        try {
            if (vibrateOnScan) {
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // Vibrates for 100 ms using the deprecated single-duration API, which the
                // annotation above suppresses.
                vibrator.vibrate(100)
            }

            val returnIntent = Intent()
            // The result string may be null. It is passed on exactly as the scanner view delivered
            // it.
            returnIntent.putExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT, result)
            returnIntent.putExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, codeType)

            setResult(RESULT_OK, returnIntent)
            stopScanning()
        } catch (e: Exception) {
            onExceptionThrown(e)
        }
    }

    override fun onExceptionThrown(e: Throwable) {
        // Non-SDK throwables are wrapped as INTERNAL_ERROR with the original as the cause, so
        // callers only ever receive QRCodeScannerSDKException.
        var sdkException = e
        if (e !is QRCodeScannerSDKException) {
            sdkException = QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INTERNAL_ERROR, e)
        }

        val returnIntent = Intent()
        returnIntent.putExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION, sdkException)
        // RESULT_ERROR (2) is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
        // can tell the three outcomes apart.
        setResult(QRCodeScannerSDKConstants.RESULT_ERROR, returnIntent)

        stopScanning()
    }

    public companion object {
        /**
         * A missing library is recorded as false instead of throwing, so onCreate can report
         * NATIVE_LIBRARY_NOT_LOADED.
         */
        private val nativeLibraryLoaded = try {
            System.loadLibrary(QRCodeScannerSDKJNIWrapper.NATIVE_LIBRARY_NAME)

            true
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }
}
