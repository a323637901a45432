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
        // Delegates to the static close helper with the activity captured at construction.
        SettingsHistoryActivity.close(activity)
    }
}
