/*
 * Scheduler callbacks: each progress tick reruns the purge with scheduleNext set, and completion
 * notifies SyncNotifier.
 */
package app.history2

import app.ui.SyncController
import app.ui.SyncNotifier

internal class RetentionTask(private val policy: HistoryRetentionPolicy) : SyncController.ProgressListener {
    override fun onProgress(timeNow: Long) {
        HistoryRetentionPolicy.runPurge(policy, 7)
    }

    override fun onComplete(endTime: Long) {
        SyncNotifier.notifyChanged(this, endTime)
    }
}
