/*
 * Draws the camera viewfinder as a square 85% of the view's width, centred both ways, with a white
 * border. Everything outside the square is darkened by four translucent strips.
 */
package com.obtafen.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 舌头取景框
 * 画出TongueCameraActivity.cropBitmapToMatchPreview裁剪的正方形（宽度的85%，居中），其余部分变暗
 */
class TongueOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * An alpha of 160 out of 255 black darkens without hiding the preview.
     */
    private val dimPaint = Paint().apply { color = Color.argb(160, 0, 0, 0) }

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        // The size comes from the width alone. In a 320x470 view the square is 272, with left 24,
        // top 99, right 296 and bottom 371. If the height is under 0.85 of the width, top is
        // negative and the square runs past the view.
        val frameSize = viewWidth * 0.85f
        val left = (viewWidth - frameSize) / 2f
        val top = (viewHeight - frameSize) / 2f
        val right = left + frameSize
        val bottom = top + frameSize

        // 取景框外的区域变暗
        canvas.drawRect(0f, 0f, viewWidth, top, dimPaint)
        canvas.drawRect(0f, bottom, viewWidth, viewHeight, dimPaint)
        // The side strips span only from top to bottom, so they never overlap the full-width
        // strips and darken the corners twice.
        canvas.drawRect(0f, top, left, bottom, dimPaint)
        canvas.drawRect(right, top, viewWidth, bottom, dimPaint)

        // 取景框边框
        canvas.drawRect(left, top, right, bottom, framePaint)
    }
}
