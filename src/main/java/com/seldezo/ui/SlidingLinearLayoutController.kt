/*
 * Controls a SlidingLinearLayout banner, reporting paused while its root view is visible and
 * animating it in or out on visibility changes.
 */
package com.seldezo.ui

import android.view.View
import android.view.ViewGroup

class SlidingLinearLayoutController(
    view: ViewGroup?,
    pFrom: () -> Unit,
    pTo: () -> Unit
) : MessageBanner<SlidingLinearLayout>(view, pFrom, pTo) {

    override val isPaused: Boolean get() = rootView?.visibility == View.VISIBLE

    override fun onVisibilityChanged(visible: Boolean) {
        rootView?.animateShow(visible, true, null)
    }
}
