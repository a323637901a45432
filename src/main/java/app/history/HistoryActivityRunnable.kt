package app.history

import com.seldezo.ui.settings.history.SettingsHistoryActivity

/**
 * A runnable that closes the activity.
 */
class HistoryActivityRunnable(
    /**
     * Activity to be closed.
     */
    val activity: SettingsHistoryActivity
) : Runnable {
    /**
     * Closes the screen.
     */
    override fun run() {
        // closeScreen ends the clearing progress of the activity captured at construction.
        activity.closeScreen()
    }
}
