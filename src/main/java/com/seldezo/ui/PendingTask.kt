package com.seldezo.ui

import android.widget.PopupWindow

/**
 * Runs one of several deferred actions on a target, selected by kind.
 */
internal class PendingTask internal constructor(private val target: Any, private val kind: Int) : Runnable {

    override fun run() {
        // The kind decides the cast: 0 needs a MeshBaseProfileActivity, 1 a DetailsScreen,
        // anything else a PopupWindow. A mismatched target throws ClassCastException.
        when (kind) {
            0 -> (target as MeshBaseProfileActivity<*>).apply {
                // All three profile steps are skipped while the activity is not alive.
                if (isAlive()) {
                    showProfileToolbar()
                    resetProfile()
                    refreshProfile()
                }
            }
            1 -> DetailsScreen.focusContent(target as DetailsScreen)
            else -> (target as PopupWindow).apply {
                try {
                    dismiss()
                } catch (ignored: Throwable) {
                    // Ignoring errors
                }
            }
        }
    }
}
