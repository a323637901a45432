/*
 * CountedTask fired when a named timer completes. It hands the delay it was built with to the
 * listener's onProgress, and the counter bookkeeping around it comes from CountedTask.
 */
package app.core2

import app.ui.AppGlobals
import app.ui.SyncController
import app.util2.DelayMillis

class TimerDoneTask(name: String?, counter: DelayMillis, delay: Long, listener: SyncController.ProgressListener?)  : CountedTask("timer done - " + name, counter) {
    override fun execute() {
        if (repeating) {
            AppGlobals.logSink.debug("timer done [" + timerName + "]")
        }

        listener?.onProgress(durationMs)
    }

    private val timerName: String?
    private val repeating: Boolean
    private val durationMs: Long
    private val listener: SyncController.ProgressListener?

    init {
        timerName = name
        repeating = false
        durationMs = delay
        this.listener = listener
    }
}
