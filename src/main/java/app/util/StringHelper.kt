package app.util

/**
 * Names of codes, for logs.
 */
object StringHelper {
    /**
     * An outgoing message's stop reason (OutgoingMessage): 0 closed, 1 stopped, 2 interrupted (a
     * length limit or another message), 3 timed out; any other code prints as its number.
     */
    @JvmStatic
    fun getCallEndReasonName(reason: Int): String = when (reason) {
        0 -> "closed"
        1 -> "stopped"
        2 -> "interrupted"
        3 -> "timed out"
        else -> reason.toString()
    }
}
