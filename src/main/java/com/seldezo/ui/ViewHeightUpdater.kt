package com.seldezo.ui

import android.animation.ValueAnimator
import android.view.View

/**
 * The class allows to adjust the height of a view.
 * @param view The view to update height for.
 */
internal class ViewHeightUpdater(private val view: View) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Called on each animation interval to adjust the view's height.
     * @param animator The animator object that generated the update event.
     */
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // Fetch the current height from the animator.
        val value = animator.animatedValue as Int
        // If the current height is different from the height in the layout params...
        if (value != view.layoutParams.height) {
            // Update the layout params' height value.
            view.layoutParams.height = value
            // Request a layout unless one is already pending.
            if (!view.isLayoutRequested) {
                // The new height takes effect only at the next layout pass, so several updates
                // before that pass share it.
                view.requestLayout()
            }
        }
    }
}
