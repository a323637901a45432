/*
 * An image view that draws an SVG resource given by the srcSvg attribute. The resource id is read
 * during construction, but the drawable is built only while the view is attached. The svgResId
 * setter draws whenever the id is non-zero and attached is true. onAttachedToWindow assigns the
 * field to itself to rerun that setter.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.ui.AppGlobals
import com.ibnux.banten.R.styleable as ConstrainedStyleable
import app.icons.Icons
import app.icons.SvgBitmaps

class ImageViewSvg @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0) : AppCompatImageView(context, attrs, defStyle) {

    private var svgResId = 0
        set(value) {
            field = value
            if (value != 0 && attached) {

                val res = Icons.cache
                val d = SvgBitmaps.createDrawable(
                        res.getBaseColor(null),
                        res.getOrangeColor(null),
                        res.getGreenColor(null),
                        res.getBlueColor(null),
                        res.getGreyColor(null),
                        res.getRedColor(null),
                        res.getContrastColor(null),
                        res.getShadowSize(null),
                        0,
                        AppGlobals.appContext,
                        value,
                        false);
                res.clearViewTint(this);
                setImageDrawable(d)
            }
        }

    private var attached = false

    /**
     * attached is initialised before this block runs, so it is still false here and the setter
     * only stores the id without drawing.
     */
    init {
        loadAttributes(context, attrs, defStyle)
    }

    @SuppressLint("Recycle")
    private fun loadAttributes(context: Context?, attrs: AttributeSet?, defStyle: Int) {
        // A null context returns before anything is read; a missing attribute yields 0, meaning no
        // icon.
        val a = context?.obtainStyledAttributes(attrs, ConstrainedStyleable.ImageViewSvg, defStyle, 0)
                ?: return
        svgResId = a.getResourceId(ConstrainedStyleable.ImageViewSvg_srcSvg, 0)
        a.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Runs the setter again so the icon is drawn now that the view is attached
        svgResId = svgResId
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the flag is cleared; the drawable stays set until the next attach rebuilds it.
        attached = false
    }
}
