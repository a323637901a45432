/*
 * Finishes a header hide animation by setting the header's state to 1 and then playing any queued
 * animation.
 */
package com.seldezo.ui

import android.view.animation.Animation

class HideHeaderAnimationListener internal constructor(internal val header: StickyHeaderLayout<Any>) :
    Animation.AnimationListener {


    override fun onAnimationEnd(animation: Animation?) {
        header.setState(1)
        if (header.getPendingAnimation() != null) {
            val headerView = header.getHeaderView()
            headerView?.startAnimation(header.getPendingAnimation())
            // Cleared after starting so the same queued animation is not replayed on the next end
            // event.
            header.clearPendingAnimation()
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationStart(animation: Animation?) {}
}
