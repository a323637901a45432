package app.util

/**
 * Names of codes for logs and analytics.
 */
object StringHelper {
    /**
     * Why an outgoing voice message ended (OutgoingMessage's stop reason): 1 released, 2 a
     * length limit reached, 3 timed out; any other code by its number.
     */
    @JvmStatic
    fun getCallEndReasonName(reason: Int): String = when (reason) {
        1 -> "released"
        2 -> "limit"
        3 -> "timeout"
        else -> reason.toString()
    }
}
