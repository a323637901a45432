/*
 * Posts ActionTask(panel, 2) to the UI thread of the panel's parent activity on each run.
 */
package com.seldezo.ui

import app.settings2.Action

class ActivityRefreshListener internal constructor(private val panel: ChatController) : Action {
    /// Action
    override fun run() {
        panel.parentActivity.runOnUiThread(ActionTask(panel, 2))
    }

}
