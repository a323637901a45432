/*
 * Animates a view's layout height over 200 ms with a decelerating curve: it opens the view from
 * zero to its measured full height, or closes it from its measured height to zero. The factory
 * methods start the ValueAnimator at once, attach the listeners that drive the height, and wrap
 * the animator so a caller can stop it later through cancel.
 */
package com.seldezo.ui

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

class HeightAnimator(private val animator: ValueAnimator) {

    companion object {
        @JvmField
        val factory: HeightAnimatorFactory = HeightAnimatorFactory
    }

    object HeightAnimatorFactory {

        /**
         * Skips the write when the height is unchanged, and requests layout only if none is
         * already pending.
         */
        fun setViewHeight(view: View, height: Int) {
            if (height == view.layoutParams.height) {
                return
            }
            view.layoutParams.height = height
            if (!view.isLayoutRequested) {
                view.requestLayout()
            }
        }

        /**
         * Needs a parent that is a View, or the cast below throws. Example: content 300 px tall at
         * the parent's width gives an animation from 0 to 300.
         */
        fun expandView(currentView: View): HeightAnimator {
            if (ViewGroup.LayoutParams.WRAP_CONTENT != currentView.layoutParams.height) {
                currentView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                if (!currentView.isLayoutRequested) {
                    currentView.requestLayout()
                }
            }
            // Measures the full height the view takes at its parent's width
            currentView.measure(View.MeasureSpec.makeMeasureSpec((currentView.parent
                    as View).width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val currentViewMeasuredHeight = currentView.measuredHeight
            val animator = ValueAnimator.ofInt(0, currentViewMeasuredHeight)
            animator.duration = 200
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(ViewFadeOutListener(null, currentView, animator))
            animator.addUpdateListener(ViewHeightUpdater(currentView))
            // Starts collapsed before becoming visible
            if (currentView.layoutParams.height != 0) {
                currentView.layoutParams.height = 0
                if (!currentView.isLayoutRequested) {
                    currentView.requestLayout()
                }
            }
            currentView.visibility = View.VISIBLE
            animator.start()
            return HeightAnimator(animator)
        }

        fun collapseView(currentView: View): HeightAnimator {
            val originalHeight = currentView.layoutParams.height
            // Starts from the last measured height; originalHeight is handed to the listener
            // separately.
            val startAny = currentView.measuredHeight
            val animator = ValueAnimator.ofInt(startAny, 0)
            animator.duration = 200
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(AnimatorHideListener(currentView, originalHeight, animator, null))
            animator.addUpdateListener(ViewHeightAnimator(currentView))
            animator.start()
            return HeightAnimator(animator)
        }
    }

    /**
     * Listeners are removed before cancel, so none of them receives the cancel or end callback;
     * the view keeps the height of the last update.
     */
    fun cancel() {
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        animator.cancel()
    }
}
