package app.message

import app.contacts.model.Contact
import app.history3.Message2

interface HistoryListener {

    /**
     * The history list scrolled to the item, upward or downward; contact and item may be null.
     */
    fun onHistoryScrolled(
        contact: Contact?,
        message: Message2?,
        up: Boolean
    )
}
