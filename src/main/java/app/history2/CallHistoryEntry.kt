/*
 * Holds one call in history. The constructor picks the author from the call type and direction,
 * then stores caller, contact name, guid and sender id in the BaseItem fields. The getters return
 * the stored values: isLive reports direction, and both getReadCount and type report the call
 * type. setContentType and setSource overwrite caption and author after construction.
 */
package app.history2

import app.contacts.model.ChannelUser
import app.contacts.model.Contact

internal class CallHistoryEntry : BaseItem {
    private var callerName: String?

    private var peer: ChannelUser? = null

    private val incoming: Boolean

    private val callType: Int

    override fun setContentType(value: String?) {
        callerName = value
    }

    override fun setSource(value: ChannelUser?) {
        peer = value
    }

    override val isLive: Boolean get() {
        return incoming
    }

    override fun getReadCount(): Int {
        return callType
    }

    /** The call type too, as the history screen reads it (ChatController, HistoryItem). */
    override val type: Int get() {
        return callType
    }

    override val caption: String? get() {
        return this.callerName
    }

    override val author: ChannelUser? get() {
        return this.peer
    }

    /**
     * Example: an outgoing call of type 1048576 keeps a null author, while type 65536 builds one
     * from caller and guid in either direction. The timestamp and direction also go to BaseItem
     * along with HistoryQueue.appId.
     */
    constructor(type: Int, contact: Contact, caller: String, guid: String?, peer: ChannelUser?, incoming: Boolean, senderId: Long, timestamp: Long) : super(timestamp, incoming, app.history2.HistoryQueue.appId) {
        this.peer = null
        callerName = null
        this.incoming = incoming
        this.callType = type
        if (incoming) {
            // Incoming type 131072 builds the author from caller and guid; 1048576 and 2097152
            // keep peer only when it is a ChannelUser.
            if (type != 131072) {
                if (type == 1048576 || type == 2097152) {
                    this.peer = peer as? app.contacts.model.ChannelUser
                }
            } else {
                this.peer = app.contacts.model.ChannelUser.FACTORY.createRegularUser(caller, guid)
            }
        }
        if (type == 65536 || type == 262144 || type == 524288) {
            this.peer = app.contacts.model.ChannelUser.FACTORY.createRegularUser(caller, guid)
        }
        this.enabled = true
        callerName = caller
        title = contact.getName()
        subtitle = guid
        offset = senderId
    }

    /**
     * Minimal form: timestamp 0, no author or caption, and enabled left at the BaseItem default.
     */
    constructor(incoming: Boolean, type: Int) : super(0, incoming, app.history2.HistoryQueue.appId) {
        this.peer = null
        callerName = null
        this.incoming = incoming
        this.callType = type
    }
}
