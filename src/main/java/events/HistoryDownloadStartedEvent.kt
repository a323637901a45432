package events

/**
 * Event 132: a history download for the contact began. forOther marks a download that another
 * account or screen asked for.
 */
class HistoryDownloadStartedEvent(private val contactId: String?, private val forOther: Boolean) : Event(132) {
    fun getContactId(): String? = contactId

    fun isForOther(): Boolean = forOther
}
