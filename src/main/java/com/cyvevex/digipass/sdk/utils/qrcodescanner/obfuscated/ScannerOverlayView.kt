/*
 * Example: a 1080x1920 view gives side 810, left 135 and top 555. The four rectangles are the
 * full-width bands above and below the square and the two pieces beside it, so no pixel is painted
 * twice.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * Covers the preview with the overlay colour around the scanning area, a centred square of three
 * quarters of the shorter side, which stays clear.
 */
internal class ScannerOverlayView(context: Context, overlayColor: Int) : View(context) {

    private val paint = Paint().apply { color = overlayColor }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()
        val side = minOf(w, h) * 3 / 4
        val left = (w - side) / 2
        val top = (h - side) / 2

        canvas.drawRect(0f, 0f, w, top, paint)
        canvas.drawRect(0f, top + side, w, h, paint)
        canvas.drawRect(0f, top, left, top + side, paint)
        canvas.drawRect(left + side, top, w, top + side, paint)
    }
}
