/*
 * Sets the header state to 2 when its show animation ends; unlike the hide listener, it starts no
 * queued animation.
 */
package com.seldezo.ui

import android.view.animation.Animation

class ShowHeaderAnimationListener internal constructor(internal val header: StickyHeaderLayout<Any>) :
    Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation?) {
        header.setState(2)
    }

    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationStart(animation: Animation?) {}
}
