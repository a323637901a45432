/*
 * Handles a long press on the list row at a fixed position: it clears the owner's press, scroll
 * and highlight state, arms the long press, then opens that row's context menu.
 */
package com.seldezo.ui

import android.view.GestureDetector
import android.view.MotionEvent

class ListLongPressListener(private val position: Int, private val owner: ChatController) :
    GestureDetector.SimpleOnGestureListener() {

    override fun onLongPress(e: MotionEvent) {

        if (position < 0 || owner.listView == null) {
            return
        }

        // Maps the position to a child index: position 12, with first visible 10 and one header,
        // gives getChildAt(3).
        val index = position - owner.listView!!.firstVisiblePosition
        val view = owner.listView!!.getChildAt(index + owner.listView!!.headerViewsCount)
        owner.cancelPress()
        owner.setLongPressArmed(true)
        owner.pressedView?.isSelected = false
        owner.pressedView?.isPressed = false
        owner.setScrolling(false)
        owner.clearHighlight()
        owner.resetTouchState()

        if (view == null) {
            return
        }

        owner.listView!!.showContextMenuForChild(view)
    }
}
