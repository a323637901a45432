/*
 * Answers contact-provider queries from a SessionManager held only through a SoftReference, so the
 * session can be collected; once it is, every getter returns null and isSelected returns true.
 */
package com.seldezo.ui

import app.avatar.StoredItem
import app.channel.AdhocChat
import app.channel.ChatEntry
import app.channel.ChatUser
import app.chat.SessionManager
import app.core2.AppState
import java.lang.ref.SoftReference

class SoftProfileSource(source: SessionManager) : ContactProvider {
    private val reference = SoftReference(source)
    private val source: SessionManager?
        get() = reference.get()

    override fun getContacts(channel: AdhocChat): List<ChatUser>? {
        // Tags are looked up only while the session has an event handler: first from waitlist,
        // then from conversation ids by name, then from the channel's tags.
        var tags = if (source?.eventHandler != null) {
            channel.waitlist
                ?: AppState.getChannelInfo().getConversationIds(channel.name ?: "")
                ?: channel.tags
        } else {
            null
        } ?: return null

        val src = source

        return src?.conversation?.toUsers(tags, 4)
    }

    override fun getName(): String? = source?.accountId

    override fun isSelected(): Boolean = source?.isPaused != false

    override fun getAccount(): StoredItem? = source?.currentUser?.getProfile()

    override fun get(): ChatEntry? = source?.mediaManager?.contact as? ChatEntry
}
