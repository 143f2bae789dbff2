/*
 * Runs one scan from a preview surface. The surface callbacks open and close the camera through
 * the subclass. Each frame the subclass passes to scanFrame is decoded on a single worker thread,
 * and report posts the outcome to the main thread. The camera, worker and main threads share the
 * stopped and busy flags. Once scanFrame has reported a result or an error, no later frame is
 * decoded, and after stop no event is delivered.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.camera.core.ImageProxy
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDK
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKConstants
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKErrorCodes
import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows the camera preview and feeds its frames to the scanner. The camera opens when the preview
 * surface is created and closes when it is destroyed or the view is stopped. Frames are decoded
 * one at a time on a worker thread and those arriving meanwhile are dropped. The first code found,
 * or the first error, goes to the callback on the main thread and ends the scan.
 */
internal abstract class CameraScannerView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    /**
     * Read on the main thread when a posted event runs, so setting it late still reaches events
     * that have not yet been delivered.
     */
    private var callback: ImageScannerCallback? = null
    /**
     * Read by the worker thread on each decode, so a change applies from the next frame handed to
     * the decoder.
     */
    private var codeType = QRCodeScannerSDKConstants.QR_CODE
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so decodes never overlap. It is a daemon thread, so it does not keep the
     * process alive.
     */
    private val decoder = Executors.newSingleThreadExecutor { Thread(it, "QRCodeScannerSDK").apply { isDaemon = true } }
    /**
     * True while a frame is being decoded. It stays true after a frame gives a result or an error,
     * so scanFrame drops every later frame.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Written by stop and read on the camera, worker and main threads, hence volatile.
     */
    @Volatile
    private var stopped = false

    init {
        // Only the surface lifecycle opens and closes the camera.
        holder.addCallback(this)
    }

    fun setImageScannerCallback(callback: ImageScannerCallback) {
        this.callback = callback
    }

    fun setCodeType(codeType: Int) {
        this.codeType = codeType
    }

    /**
     * Closes the camera. Nothing reaches the callback afterwards.
     */
    fun stop() {
        // Set first, so frames arriving during shutdown are dropped and events already posted are
        // discarded when they run.
        stopped = true
        closeCamera()
        // Tasks already queued still run, but the stopped check in report discards what they
        // report.
        decoder.shutdown()
    }

    protected abstract fun openCamera(holder: SurfaceHolder)

    /**
     * Closes the camera if it is open; may be called more than once.
     */
    protected abstract fun closeCamera()

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // A surface recreated after stop does not reopen the camera. Any exception from
            // openCamera, an SDK one included, becomes an error event.
            if (!stopped) openCamera(holder)
        } catch (e: Exception) {
            cameraFailed(e)
        }
    }

    /**
     * Size changes are ignored; the camera keeps the preview it was opened with.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) = closeCamera()

    /**
     * Decodes the frame with the code type set, then closes it.
     */
    protected fun scanFrame(frame: ImageProxy) {
        // compareAndSet admits only one frame at a time. A refused frame is closed here because
        // scanFrame is responsible for closing every frame it receives.
        if (stopped || !busy.compareAndSet(false, true)) {
            frame.close()
            return
        }

        decoder.execute {
            var ended = false
            try {
                // A null scannedImageData means nothing was found, so nothing is reported and busy
                // is cleared for the next frame.
                val result = QRCodeScannerSDK.decodeImage(frame, codeType)
                if (result.scannedImageData != null) {
                    ended = true
                    report { onScannedImage(result.scannedImageData, result.scannedImageFormat) }
                }
            } catch (e: Exception) {
                ended = true
                report { onExceptionThrown(e) }
            } finally {
                frame.close()
                // After a result the view takes no more frames.
                if (!ended) busy.set(false)
            }
        }
    }

    protected fun cameraFailed(cause: Exception?) {
        // SDK exceptions pass through unchanged; anything else, or null, becomes
        // CAMERA_NOT_AVAILABLE with the original as its cause.
        report { onExceptionThrown(cause as? QRCodeScannerSDKException ?: QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE, cause)) }
    }

    private fun report(event: ImageScannerCallback.() -> Unit) {
        // stopped is checked when the event runs on the main thread, not when it is posted.
        mainHandler.post { if (!stopped) callback?.event() }
    }
}
