package events

/**
 * Event 133: a history download for the contact ended. result 0 is an error, 1 found nothing,
 * 2 means the history is not ready on the server yet. forOther marks a download that another
 * account or screen asked for.
 */
class HistoryDownloadFinishedEvent(
    private val contactId: String?,
    private val forOther: Boolean,
    private val result: Int
) : Event(133) {
    fun getContactId(): String? = contactId

    fun isForOther(): Boolean = forOther

    fun getResult(): Int = result
}
