/*
 * Declares the history screen's contract: the retention policy with its change listener, storage
 * status and access request, and the current session's unread state.
 */
package app.history

import app.audio.settings.SettingsEnvironment
import app.history2.HistoryQueue
import app.history2.HistoryRetentionPolicy

interface HistoryController : SettingsEnvironment {
    fun getHistory(): HistoryRetentionPolicy?
    fun setListener(listener: (HistoryRetentionPolicy?) -> Unit)
    fun clearListener()
    fun getStorageStatus(): StorageStatus
    fun requestStorageAccess(callback: (() -> Unit)?)
    fun getSession(): HistoryQueue?
    fun hasEntries(): Boolean
}
