/*
 * Listens to a ValueAnimator that collapses a view. At start it makes the optional showView
 * visible. At end it sets the view to GONE, passes endVisibility to HeightAnimator.factory as the
 * height, and detaches itself from the animator.
 */
package com.seldezo.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View

class AnimatorHideListener internal constructor(private val view: View, private val endVisibility: Int, private val animator: ValueAnimator, private val showView: View?) : Animator.AnimatorListener {
    /// Animator.AnimatorListener
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
        HeightAnimator.factory.setViewHeight(view, endVisibility)
        // Listeners are removed before cancel, so the cancel call notifies none of them.
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        animator.cancel()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
        val show = showView
        if (show != null) {
            show.visibility = View.VISIBLE
        }
    }
}
