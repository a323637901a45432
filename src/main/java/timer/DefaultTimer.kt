package timer

import app.core2.AppState

/** A timer implementation using `TimerManager` with the UI runner. */
internal class DefaultTimer : AbstractTimer() {
    /**
     * Callbacks are dispatched on the AppState UI runner.
     */
    override fun getRunner() = AppState.getUiRunner()
}
