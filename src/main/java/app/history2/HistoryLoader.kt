/*
 * attachHistory binds the contact and store that loadRecent then reads from on a worker thread.
 */
package app.history2

import androidx.annotation.WorkerThread
import app.contacts.model.Contact

interface HistoryLoader {
    fun attachHistory(contact: Contact, includeAll: Boolean, history: MessageHistory)

    @WorkerThread
    fun loadRecent(limit: Int): MediaPage?
}
