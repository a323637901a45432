package com.seldezo.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/**
 * Handles view hiding and resizing once the animation ends.
 * @param view The visible view to hide.
 * @param container The container whose height is reset to wrap_content.
 * @param animator The animator to detach and cancel when done.
 */
internal class ViewFadeOutListener(
    private val view: View?,
    private val container: View,
    private val animator: ValueAnimator
) : Animator.AnimatorListener {

    /**
     * Called on animation completion. Removes all listeners and makes the view invisible.
     * @param animation The animation that just ended.
     */
    override fun onAnimationEnd(animation: Animator) {
        // With a null view, only the container reset and animator cleanup happen.
        view?.let {
            it.visibility = View.INVISIBLE
        }
        // Let the container size itself to its content again.
        HeightAnimator.factory.setViewHeight(container, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Listeners are removed before cancel, so cancel can notify none of them, this one
        // included.
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        animator.cancel()
    }

    /**
     * Called on animation cancellation.
     * @param animation The animation that was cancelled.
     */
    override fun onAnimationCancel(animation: Animator) {
        // No actions taken.
    }

    /**
     * Called on animation repeat.
     * @param animation The animation that started a repeat cycle.
     */
    override fun onAnimationRepeat(animation: Animator) {
        // No actions taken.
    }

    /**
     * Called on animation start.
     * @param animation The animation that just started.
     */
    override fun onAnimationStart(animation: Animator) {
        // No actions taken.
    }
}
