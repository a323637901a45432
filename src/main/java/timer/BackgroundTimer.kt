package timer

import app.core.Scheduler
import app.core2.TimerManager

/** A timer implementation using `TimerManager` with the background runner. */
internal class BackgroundTimer : AbstractTimer() {
    /**
     * Callbacks are dispatched on the TimerManager background runner.
     */
    override fun getRunner(): Scheduler = TimerManager.getInstance().snapshot
}
