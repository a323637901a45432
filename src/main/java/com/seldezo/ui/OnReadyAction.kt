/*
 * Runs the action at once if the app is initialized. Otherwise it registers itself, runs the
 * action on reload, and then unregisters.
 */
package com.seldezo.ui

import androidx.annotation.MainThread

class OnReadyAction @MainThread constructor(private val action: () -> Unit) : EventListener {
    /// EventListener
    override fun reload() {
        action.invoke()
        SeldezoBaseApplication.removeEventListener(this)
    }

    init {
        if (!SeldezoBaseApplication.getInstance().isAppInitialized) {
            SeldezoBaseApplication.addEventListener(this)
        } else {
            action.invoke()
        }
    }
}
