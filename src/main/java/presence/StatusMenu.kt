/*
 * Builds and shows the status chooser: AVAILABLE, SOLO and BUSY are listed on every call, with
 * OFFLINE added only while DefaultShiftRepository is not ready. The dialog gets a negative button
 * that hands off to the change-message dialog through PostDismissListener and a positive button
 * that only dismisses.
 */
package presence

import account.DefaultShiftRepository
import app.chat.SessionManager
import app.core2.AppState
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoActivity

/**
 * Shows the status chooser dialog.
 *
 * [activity] The activity launching this effect.
 *
 * [client] Backend.
 */
internal fun showStatusMenu(activity: SeldezoActivity, client: SessionManager) {
    val statuses = arrayOf(
        PresenceStatus.AVAILABLE,
        PresenceStatus.SOLO,
        PresenceStatus.BUSY
    ).toMutableList()
    if (DefaultShiftRepository.isReady().not()) statuses.add(PresenceStatus.OFFLINE)
    val adapter = StatusListAdapter(statuses, client)
    val manager = AppState.getLanguageManager()
    val title = manager.lookupString("menu_change_status")
    activity.setCurrentDialog(adapter.createDialog(activity, title))
    adapter.addNegativeButton(
        manager.lookupString("menu_change_message"),
        manager.lookupString("menu_change_status"),
        PostDismissListener(adapter, client, activity)
    )
    adapter.addPositiveButton(
        manager.lookupString("button_cancel"),
        DismissListener(adapter)
    )
    adapter.show()
    // Enabling is set after show, with the same initialized-and-not-blocked rule the adapter
    // reapplies on session events.
    adapter.setNegativeEnabled(client.isInitialized && !client.isBlocked)
    UiUtils.markDialogTagged(adapter.dialog)
}
