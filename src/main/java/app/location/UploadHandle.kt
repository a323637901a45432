package app.location

import app.ui.SyncController

/**
 * The location fix timeout timer: when it fires, the tracker checks on its executor whether the
 * fix is still missing.
 */
class UploadHandle(private val tracker: FallbackLocationTracker) : SyncController.ProgressListener {
    override fun onProgress(generation: Long) {
        FallbackLocationTracker.scheduleTimeoutCheck(tracker, generation)
    }

    override fun onComplete(generation: Long) {}
}
