package client

import app.chat.HistoryDownloadListener
import app.chat.HistoryRequest
import app.chat.SessionManager
import app.contacts.model.Contact
import app.history2.RecordInfo
import app.history2.RecordSync
import app.history2.TaskThrottle
import app.request.PresenceUpdate
import app.request.TopicSubscribeAck
import app.ui.AppGlobals
import app.util2.Counter

/**
 * The history panel's "download history": asks the server for a contact's history (load_history),
 * puts its text, voice and image records into the client's history and fetches the media. The panel
 * hears of it through event 132 (started) and 133 (ended: 0 error, 1 empty, 3 all records done).
 * kind is the panel's reason, 4 when the history could be downloaded and 1 otherwise.
 */
class HistoryDownloadRequest(private val session: SessionManager, private val contact: Contact, private val kind: Int) : Runnable {
    override fun run() {
        val request = HistoryRequest(session, contact, 0, 0)
        session.publish(TopicSubscribeAck(contact.getId(), true))
        request.schedule(null) { onLoaded(request) }
    }

    private fun onLoaded(request: HistoryRequest) {
        // Text records go into the history as they are; MediaLoader fetches audio and image records.
        val all = request.getMessages().filterIsInstance<RecordInfo>()
        val texts = all.filter { it.type == "text" }
        texts.forEach { RecordSync.syncText(it, contact, session.getUsername()) }
        val records = all.filter { it.type == "audio" || it.type == "image" }
        AppGlobals.logSink.info("History download ($kind) for $contact: ${records.size} records, error ${request.getError()}")
        if (records.isEmpty()) {
            session.publish(PresenceUpdate(contact.getId(), if (!request.isHistoryLoaded()) 0 else if (texts.isEmpty()) 1 else 3, true))
            return
        }
        val throttle = TaskThrottle.getInstance()
        val finished = Counter(0)
        for (record in records) {
            // A voice record shows as downloading until its data arrives; an image is added once loaded.
            val audio = record.type == "audio"
            if (audio) {
                RecordSync.syncRecord(record, null, contact)
            }
            val listener = HistoryDownloadListener(session, session.getMessageView(), contact, record, finished, records.size, true, throttle)
            throttle.submit(record, if (audio) record.tag else record.author, contact, listener)
        }
    }
}
