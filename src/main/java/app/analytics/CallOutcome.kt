package app.analytics

/**
 * Outcome codes of a dispatched call as CallEventLogger reports them: 1 the call was created, 2 the
 * driver is busy in another call, anything else an error.
 */
object CallOutcome {
    @JvmStatic
    fun label(outcome: Int): String = when (outcome) {
        1 -> "success"
        2 -> "driver_in_call"
        else -> "error"
    }
}
