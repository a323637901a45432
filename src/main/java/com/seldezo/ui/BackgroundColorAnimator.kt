/*
 * Paints the view's background with each animation frame's value, so the animator must produce Int
 * color values.
 */
package com.seldezo.ui

import android.animation.ValueAnimator
import android.view.View

class BackgroundColorAnimator(private val view: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        view.setBackgroundColor(valueAnimator.animatedValue as Int)
    }
}
