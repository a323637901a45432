/*
 * Holds one alarm's settings with a counter and an optional listener and PendingIntent. Callers
 * bump the count with increment and test it with matchesCount, and reset clears both the count and
 * the listener.
 */
package app.background

import android.app.PendingIntent
import app.ui.LocationMode
import app.ui.SyncController

internal class ScheduledAlarm(
    listener: SyncController.ProgressListener?,
    val tag: String?,
    val enabled: Boolean,
    val type: LocationMode,
    val minTimeMs: Long,
    val intervalMs: Long,
    val maxAgeMs: Long,
) {
    var listener = listener
        private set
    var count: Long = 0
        private set
    var pendingIntent: PendingIntent? = null

    fun increment() {
        count++
    }

    fun matchesCount(expectedCount: Long) = count == expectedCount

    fun reset() {
        count = 0
        listener = null
    }
}
