/*
 * On a scroll view size change, when the current rect differs from the initial one, stores it. It
 * then hides the view and posts a ProfileSizeRunnable to resize and show it.
 */
package com.seldezo.ui

import android.view.View

class ScrollLayoutListener(
    private val scrollInfo: ContactViews.ScrollInfoProvider,
    private val sv: ScrollViewEx,
    private val container: View,
) : ScrollViewEx.SizeChangedListener {
    /**
     * Always false, so the small picture size is used.
     */
    private val isAnimated = false

    override fun onSizeChanged2(width: Int, height: Int) {
        val rect = scrollInfo.currentRect
        val initialRect = scrollInfo.initialRect
        if (rect == initialRect) return
        scrollInfo.setRect(rect)

        sv.visibility = View.INVISIBLE
        val app = SeldezoBaseApplication.getInstance()
        app.postDelayed(ProfileSizeRunnable(scrollInfo, container, isAnimated, sv), 0)
    }
}
