/*
 * Watches global layouts to detect the soft keyboard and tells the ChatController only when its
 * visibility flips.
 */
package com.seldezo.ui

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.roundToInt

class KeyboardVisibilityListener internal constructor (private val owner: ChatController, private val anchorView: View) : ViewTreeObserver.OnGlobalLayoutListener {
	private val visibleFrame = Rect()
	private var keyboardVisible: Boolean = false
	/**
	 * 100 dp in pixels; at density 2.0 this is 200 px.
	 */
	private val thresholdPx: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, owner.parentActivity.resources.displayMetrics).roundToInt()

	override fun onGlobalLayout() {
		anchorView.getWindowVisibleDisplayFrame(visibleFrame)
		// The keyboard counts as shown when the root view is more than thresholdPx taller than the
		// visible frame. For example, 1920 − 1500 = 420 > 200 at density 2.
		val visible = anchorView.rootView.height - visibleFrame.height() > thresholdPx
		// Repeated layouts with the same state do not notify again.
		if (visible == keyboardVisible) {
			return
		}
		keyboardVisible = visible
		owner.onTextingFocusChanged(visible)
	}
}
