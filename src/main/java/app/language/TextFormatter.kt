/*
 * Declares the text-formatting contract, on top of BaseFormatter. It covers clock times, dates,
 * durations, relative and fuzzy times, file sizes, contact status, errors, password results,
 * toasts, presence and initials. It also exposes display units, a short name and key-based string
 * lookup. Several methods return nullable text, so callers must handle a null result.
 */
package app.language

import app.contacts.model.Contact
import app.statebroadcast.ConnectionState
import app.ui.AccountSettings

interface TextFormatter: BaseFormatter {
    fun formatClock(ms: Long): String

    fun formatContactStatus(type: Int, status: Int, authorized: Boolean, inList: Boolean, trusted: Boolean, muted: Boolean, gagged: Boolean): String?

    fun formatError(error: Int, customization: AccountSettings?): CharSequence?

    fun formatFileSize(bytes: Long, fractionDigits: Int): String

    fun formatFuzzyTime(ms: Long, fuzzy: Boolean): String

    fun formatPasswordResult(complexPasswordResult: Int, customization: AccountSettings?): String?

    fun formatSeconds(seconds: Int, format: String): String

    val shortName: String

    fun clearCache()

    fun formatDate(ms: Long): String

    fun formatDuration(ms: Long): String

    fun formatRelativeTime(ms: Long, unitNumber: Int, includeAgo: Boolean, allowOmitSeconds: Boolean, allowOmitMinutes: Boolean): String

    fun formatToast(toastType: Int, contact: Contact?, name1: String?, name2: String?, time: Long): String?

    fun formatPresence(state: ConnectionState, name: String): String

    fun formatTimestamp(ms: Long): String

    fun getInitials(name: String): String?

    val units: Array<DisplayItem>

    fun getString(key: String): String
}
