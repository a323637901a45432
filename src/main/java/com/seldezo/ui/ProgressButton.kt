/*
 * Swaps a MaterialButton's icon for an animated progress drawable and back again.
 */
package com.seldezo.ui

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

class ProgressButton : MaterialButton {

    /**
     * A null context throws through the non-null assertion.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context!!, attrs, defStyleAttr)

    private var progressIcon: AnimationDrawable? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        progressIcon?.apply { stop() }
    }

    /**
     * Turning progress off first captures the current icon if it is an AnimationDrawable, then
     * clears it; turning it on restores and restarts that drawable, so nothing shows until an
     * earlier off call has captured one.
     */
    fun setShowProgress(showProgress: Boolean) {
        if (showProgress) {
            progressIcon?.apply {
                icon = this
                stop()
                start()
            }
        } else {
            if (progressIcon == null) {
                progressIcon = icon as? AnimationDrawable
            }
            icon = null
        }
    }
}
