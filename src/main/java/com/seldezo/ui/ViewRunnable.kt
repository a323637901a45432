/*
 * Runs one of three deferred UI actions picked by kind: refreshing a talk actions menu, refreshing
 * the application, or showing the soft keyboard for a view.
 */
package com.seldezo.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class ViewRunnable(
    private val kind: Int,
    private val target: Any
) : Runnable {
    override fun run() {
        // Kind 0 expects TalkActionsMenu, 1 AppLifecycleCallbacks, anything else a View; a mismatched
        // target throws.
        when (kind) {
            0 -> (target as TalkActionsMenu).refresh()
            1 -> (target as AppLifecycleCallbacks).application.refresh()
            else -> {
                val view = target as View
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // SHOW_IMPLICIT marks the request as not made directly by the user, so the system
                // may decline to show the keyboard.
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
