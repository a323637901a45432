package app.guard

/**
 * Posts work to a main or a background runner and tells whether it is still open.
 */
interface RunnerGate {
    /**
     * Callers check this themselves, because GuardedRunner still posts work after close.
     */
    fun isOpen(): Boolean
    fun postBackground(action: Runnable)
    fun postMain(action: Runnable)
}
