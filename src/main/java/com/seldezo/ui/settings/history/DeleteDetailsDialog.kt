/*
 * Confirmation dialog whose dismissal has the history settings screen's model call syncLimitIndex.
 */
package com.seldezo.ui.settings.history

import com.seldezo.ui.BaseDialog

class DeleteDetailsDialog(private val activity: SettingsHistoryActivity) : BaseDialog(true, true) {
    override fun onDismissed() {
        activity.getModel().syncLimitIndex()
    }
}
