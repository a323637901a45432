/*
 * MaterialButton that reports touch phases through the onDown, onUp and onCancel lambdas and shows
 * an icon named by imageName. handleTouch first passes each event to the view's normal touch
 * handling, then maps it to a callback. The icon comes from the styled attribute at construction
 * or from a later imageName assignment, but it loads only while the view is attached to a window.
 * Attaching reloads it, and detaching blocks further loads until the view is attached again.
 */
package com.seldezo.ui.shareddevicesplugin

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.android.material.button.MaterialButton
import app.icons.IconTint
import app.icons.Icons
import com.ibnux.banten.R

@SuppressLint("ClickableViewAccessibility")
class TrackingButton : MaterialButton {

    /**
     * Setting this loads the icon at once only when attached; otherwise onAttachedToWindow loads
     * it later.
     */
    var imageName: String? = null
        set(value) {
            field = value
            updateIcon()
        }
    /**
     * The callbacks default to no-ops, so an unassigned phase is silently ignored.
     */
    var onUp: () -> Unit = {}
    var onDown: () -> Unit = {}
    var onCancel: () -> Unit = {}

    private var attached: Boolean = false

    init {
        setOnTouchListener(TrackingButtonTouchListener(this))
    }

    /**
     * A null context throws at the !! before the superclass is built.
     */
    constructor(context: Context?) : super(context!!) {
        applyStyledAttributes(context, null, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        applyStyledAttributes(context, attrs, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
        applyStyledAttributes(context, attrs, defStyleAttr)
    }

    companion object {
        @JvmStatic
        fun handleTouch(trackingButton: TrackingButton, button: View, event: MotionEvent) {
            button.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    trackingButton.onDown()
                }
                MotionEvent.ACTION_UP -> {
                    trackingButton.onUp()
                }
                MotionEvent.ACTION_MOVE -> {
                    // The bounds check uses view-local coordinates with an exclusive right and
                    // bottom edge: width 200 cancels at x = 200. onCancel fires on every move
                    // event outside, so it can repeat.
                    if (event.x < 0f || event.y < 0f || event.x >= button.width || event.y >= button.height) {
                        trackingButton.onCancel()
                    }
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE -> {
                    trackingButton.onCancel()
                }
            }
        }
    }

    private fun updateIcon() {
        if (!attached) {
            return
        }

        val imageName = imageName
        if (imageName != null) {
            // A null imageName keeps whatever icon is already set.
            icon = Icons.cache.getDrawableForStyle(imageName, IconTint.WHITE)
        }
    }

    @SuppressLint("Recycle")
    private fun applyStyledAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.TrackingButton, defStyleAttr, 0)

        // Index 0 is the first attribute in R.styleable.TrackingButton.
        imageName = array.getString(0)

        // Recycling the TypedArray after reading releases it back to the framework.
        array.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Covers an imageName that was set while detached.
        updateIcon()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Later imageName changes no longer load icons until the view is attached again.
        attached = false
    }
}
