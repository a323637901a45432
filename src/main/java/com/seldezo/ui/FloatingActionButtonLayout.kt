package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet

// Drops its padding when the available height is too small to fit it, and restores the padding
// once there is enough room again.
class FloatingActionButtonLayout : LinearLayoutEx {
    /**
     * The base constructor may call setPadding before these fields are set. initialized is false
     * then, so that padding still reaches the view.
     */
    private var initialized = false
    private var basePaddingLeft: Int = 0
    private var basePaddingRight: Int = 0
    private var basePaddingTop: Int = 0
    private var basePaddingBottom: Int = 0
    private var paddingApplied = true

    private fun applyPaddingForHeight(height: Int) {
        // With padding on, it is removed once top plus bottom reaches the height, e.g. 16+16
        // against 32 px. With padding off, it returns once the height exceeds top plus bottom.
        val desiredHeight = basePaddingTop + basePaddingBottom
        if (desiredHeight < height && !paddingApplied) {
            paddingApplied = true
            super.setPadding(basePaddingLeft, basePaddingTop, basePaddingRight, basePaddingBottom)
        } else if (paddingApplied && desiredHeight >= height) {
            paddingApplied = false
            super.setPadding(0, 0, 0, 0)
        }
    }

    private fun captureBasePadding() {
        initialized = true
        basePaddingLeft = paddingLeft
        basePaddingTop = paddingTop
        basePaddingRight = paddingRight
        basePaddingBottom = paddingBottom
    }

    constructor(context: Context) : super(context) {
        captureBasePadding()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        captureBasePadding()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        captureBasePadding()
    }

    /**
     * The requested padding is always recorded, so a change made while it is suppressed shows up
     * when it is restored.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        basePaddingLeft = left
        basePaddingTop = top
        basePaddingRight = right
        basePaddingBottom = bottom

        // Only apply while the padding is not suppressed
        if (!initialized || paddingApplied) {
            super.setPadding(left, top, right, bottom)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the padding is not changed during the layout pass that reported the new size.
        post({ ->
            applyPaddingForHeight(h)
        })
    }
}
