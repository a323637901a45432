package com.seldezo.ui

import app.avatar.StoredItem
import app.channel.AdhocChat
import app.channel.ChatEntry
import app.channel.ChatUser

/**
 * Supplies a chat's users, plus a name, a selection state and a stored account.
 */
interface ContactProvider {
    fun getContacts(chat: AdhocChat): List<ChatUser>?
    fun getUsers(chat: AdhocChat): List<ChatUser>? = getContacts(chat)
    fun getName(): String?
    fun isSelected(): Boolean
    fun getAccount(): StoredItem?

    /**
     * The contact selected for talking, while it is active.
     */
    fun get(): ChatEntry?
}
