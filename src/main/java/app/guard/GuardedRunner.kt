package app.guard

import app.core.Scheduler

/**
 * GuardedRunner is a wrapper for both a main and a background [Scheduler].
 */
class GuardedRunner(
    private val mainRunner: Scheduler,
    private val bkRunner: Scheduler,
) : RunnerGate {
    /**
     * Only close sets this and nothing clears it, so closing is permanent.
     */
    private var closed: Boolean = false

    override fun isOpen() = !closed

    override fun postBackground(action: Runnable) = bkRunner.post(action)

    override fun postMain(action: Runnable) = mainRunner.post(action)

    fun close() {
        closed = true
    }
}
