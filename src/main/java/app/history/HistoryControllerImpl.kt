/*
 * Backs the history controller with app-wide state: the session comes from the current client, and
 * the retention policy and its listener live in BackgroundTaskController.
 */
package app.history

import app.core2.AppState
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsEnvironmentImpl
import app.chat.DispatchTask2
import app.support.BackgroundTaskController
import app.history2.HistoryQueue
import app.history2.HistoryRetentionPolicy
import app.ui.AppGlobals
import com.seldezo.ui.SeldezoActivity

/**
 * Each instance delegates SettingsEnvironment to its own new SettingsEnvironmentImpl.
 */
class HistoryControllerImpl : HistoryController, SettingsEnvironment by SettingsEnvironmentImpl() {

    override fun getSession(): HistoryQueue? {
        return AppState.getClient()?.messageView
    }

    override fun hasEntries(): Boolean {
        // Elvis binds tighter than the comparison, so a missing session counts as 0 unread and
        // yields false.
        return getSession()?.unreadCount ?: 0 > 0
    }

    override fun getStorageStatus(): StorageStatus {
        // Offline-allowed clients skip the permission checks; if storage is granted but offline
        // use is still not allowed, UNKNOWN_ERROR results.
        if (AppState.getClient()?.isOfflineAllowed == true) {
            return StorageStatus.AVAILABLE
        }
        return if (AppGlobals.permissions.isStorageGranted()) {
            StorageStatus.UNKNOWN_ERROR
        } else if (!AppGlobals.permissions.canRequestStorage(SeldezoActivity.getCurrent())) {
            StorageStatus.NO_STORAGE_PERMISSION_SILENT
        } else {
            StorageStatus.NO_STORAGE_PERMISSION
        }
    }

    override fun requestStorageAccess(callback: (() -> Unit)?) {
        // With no session, the callback is invoked directly, so the caller is still notified.
        getSession()?.markAllRead(-1, false, callback?.let { DispatchTask2(it, 4) })
            ?: callback?.invoke()
    }

    override fun getHistory(): HistoryRetentionPolicy? {
        return BackgroundTaskController.backgroundJob
    }

    override fun setListener(listener: (HistoryRetentionPolicy?) -> Unit) {
        BackgroundTaskController.setListener(listener)
    }

    override fun clearListener() {
        BackgroundTaskController.setListener(null)
    }
}
