package events

/**
 * Event 134: a history download for the contact brought items. forOther marks a download that another
 * account or screen asked for.
 */
class HistoryDownloadProgressEvent(private val contactId: String?, private val forOther: Boolean) : Event(134) {
    fun getContactId(): String? = contactId

    fun isForOther(): Boolean = forOther
}
