/*
 * Notice dialog whose dismissal has the history settings screen's model call syncVoiceSizeIndex.
 */
package com.seldezo.ui.settings.history

import com.seldezo.ui.BaseDialog

class ReduceVoiceDialog(private val activity: SettingsHistoryActivity) : BaseDialog(true, true) {
    override fun onDismissed() {
        activity.getModel().syncVoiceSizeIndex()
    }
}
