package com.seldezo.ui

import android.animation.ValueAnimator
import android.view.View

/**
 * The class allows to adjust the height of a view.
 * @param view The view to update height for.
 */
internal class ViewHeightAnimator(private val view: View) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Called on each animation interval to adjust the view's height.
     * @param animator The animator object that generated the update event.
     */
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // The animator must produce Int values, as ValueAnimator.ofInt does; any other type throws
        // ClassCastException.
        val value = animator.animatedValue as Int
        if (value != view.layoutParams.height) {
            view.layoutParams.height = value
            // Several updates before the pending layout share that single pass.
            if (!view.isLayoutRequested) {
                view.requestLayout()
            }
        }
    }
}
