/*
 * Confirmation dialog whose dismissal has the history settings screen's model call
 * syncImageCountIndex.
 */
package com.seldezo.ui.settings.history

import com.seldezo.ui.BaseDialog

class ReduceImageDialog(private val activity: SettingsHistoryActivity) : BaseDialog(true, true) {
    override fun onDismissed() {
        activity.getModel().syncImageCountIndex()
    }
}
