package app.message

import app.contacts.model.Contact
import app.history3.Message2

interface HistoryListener {

    /**
     * Both contact and item may be null; fromHistory comes with each call.
     */
    fun onHistoryItem(
        contact: Contact?,
        historyItem: Message2?,
        fromHistory: Boolean
    )
}
