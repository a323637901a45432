/*
 * Resizes the profile picture container to a square once layout is ready, then requests layout and
 * reveals the scroll view hidden during the resize.
 */
package com.seldezo.ui

import android.view.View
import com.ibnux.banten.R

class ProfileSizeRunnable(
    private val scrollInfo: ContactViews.ScrollInfoProvider,
    private val container: View,
    private val isLarge: Boolean,
    private val sv: ScrollViewEx,
) : java.lang.Runnable {
    override fun run() {
        if (!scrollInfo.isLayoutReady) return
        val layoutParams = container.layoutParams
        if (layoutParams != null) {
            val res = UiUtils.getDimensionPixelSize(if (isLarge) R.dimen.profile_picture_size else R.dimen.profile_picture_small_size)
            // Clamped to the smaller of the dimension and the scroll view's sides. For example,
            // 200 px in a 180 by 600 view gives 180.
            val size = Math.min(res, Math.min(sv.width, sv.height))
            layoutParams.height = size
            layoutParams.width = size
        }
        container.requestLayout()
        sv.requestLayout()
        sv.visibility = View.VISIBLE
    }
}
