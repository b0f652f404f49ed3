/*
 * getCropRect works out the window from the current width and height on every call, and onDraw
 * paints from that same result, so code that crops a picture can ask for the rectangle that onDraw
 * shows. The outline is 2dp wide, converted to pixels with the screen density.
 */
package com.velnonor.livemcq

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

// Dims everything outside a centred square crop window and outlines the window
class CropOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val dimPaint = Paint().apply { color = Color.parseColor("#99000000") }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun getCropRect(): RectF {
        // The side is 80% of the shorter dimension: a 1000x600 view gives 480, with left 260 and
        // top 60.
        val size = minOf(width, height) * 0.8f
        val left = (width - size) / 2f
        val top = (height - size) / 2f
        return RectF(left, top, left + size, top + size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = getCropRect()
        val dim = Path().apply {
            // Inside the window both rectangles overlap, an even count, so EVEN_ODD leaves it
            // unpainted.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(rect, Path.Direction.CW)
        }
        canvas.drawPath(dim, dimPaint)
        canvas.drawRect(rect, borderPaint)
    }
}
