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

    /**
     * How a new-conversation notification went away (Conversation.setMethod): 1 dismissed in the
     * app, 2 opened, 3 ignored; any other code by its number.
     */
    @JvmStatic
    fun getEventName(method: Int): String = when (method) {
        1 -> "dismissed"
        2 -> "opened"
        3 -> "ignored"
        else -> method.toString()
    }

    /**
     * How a new conversation was answered (its "system_notif_respond"): 1 not yet, 2 through the
     * notification itself, 3 through its respond button.
     */
    @JvmStatic
    fun getRespondName(method: Int): String = when (method) {
        1 -> "none"
        2 -> "notification"
        3 -> "respond_button"
        else -> method.toString()
    }
}
