package com.seldezo.ui

import app.settings2.Action

/**
 * Setting observer for screens: a change of the orientation setting re-applies the orientation of
 * a [SeldezoActivity] on its UI thread; a change of the image, text or alert message settings
 * refreshes the send buttons of a [ChatController].
 */
class SettingsObserver(private val owner: Any) : Action {
    override fun run() {
        when (owner) {
            is SeldezoActivity -> owner.runOnUiThread { owner.applyOrientation() }
            is ChatController -> owner.updateSendButtons()
        }
    }
}
