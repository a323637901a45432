/*
 * Draws a button with a white filled meter bar centred on its bottom edge, its width following the
 * level given to setLevel, which invalidates the view so onDraw repaints.
 */
package com.seldezo.ui.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.widget.AppCompatButton
import com.ibnux.banten.R
import com.seldezo.ui.UiUtils
import kotlin.math.min

@SuppressLint("ViewConstructor", "UNUSED_PARAMETER")
class OverlayButton(context: Context) : AppCompatButton(context) {
    private var level = 0.0F

    fun setLevel(level: Float) {
        this.level = level
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val height = getHeight()
        val width = getWidth()
        val w = getWidth() - overlaySides * 2
        // Bar width is level times w, capped at w, and centred: width 200 and overlaySides 10 give
        // w 180, so level 0.5 spans 55 to 145 and any level of 1 or more spans 10 to 190.
        val left = (width - min(level * w, w)) / 2
        canvas?.drawRect(left, height - overlayMeterHeight - overlayMeterBottomMargin, width - left, height - overlayMeterBottomMargin, paint)
    }

    /**
     * Declared before the init block, so it exists when init configures it.
     */
    private var paint = Paint()

    init {
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.strokeWidth = overlayMeterStroke
    }

    companion object {
        /**
         * These sizes are read once from resources and shared by every instance.
         */
        @Deprecated("")
        private val overlaySides = UiUtils.getDimension(R.dimen.overlay_sides)

        @Deprecated("")
        private val overlayMeterHeight = UiUtils.getDimension(R.dimen.overlay_meter_height)

        @Deprecated("")
        private val overlayMeterBottomMargin = UiUtils.getDimension(R.dimen.overlay_meter_bottom_margin)

        @Deprecated("")
        private val overlayMeterStroke = UiUtils.getDimension(R.dimen.overlay_meter_stroke)
    }
}
