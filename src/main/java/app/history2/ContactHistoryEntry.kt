/*
 * A history entry that is always live and is timestamped with device time when built; the contact
 * form puts the contact name in title and the display name in subtitle.
 */
package app.history2

import app.channel.ChatEntry
import app.core.ServerClock

internal class ContactHistoryEntry : BaseItem {
    private val bufferSize: Int = 32768

    private val live: Boolean

    override val isLive: Boolean get() {
        return this.live
    }

    override fun getReadCount(): Int {
        return this.bufferSize
    }

    constructor() : super(ServerClock.getDeviceTime(), true, HistoryQueue.appId) {
        this.live = true
    }

    constructor(contact: ChatEntry, displayName: String) : super(ServerClock.getDeviceTime(), true, HistoryQueue.appId) {
        this.live = true
        this.subtitle = displayName
        this.title = contact.getName()
    }
}
