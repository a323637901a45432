/*
 * Turns button and knob events into moves through the current client's contacts and selects the
 * contact reached. Every handler reads the current contact from channel, finds a neighbour by one
 * rule, and passes it to selectChannel. selectChannel first asks the client, through
 * allowsMessage, to select that contact, then requests focus on it when announce is set. onRenamed
 * and onStatusChanged pick among the other handlers by the knob mode that channelsMode reads from
 * config. The object keeps no state of its own and reads everything from AppState on each call.
 */
package app.chat

import app.core2.AppState

class ButtonNavigator : app.contacts.model.ContactEvents {

    companion object {
        /**
         * Reads the first two characters as a number, and a value below 10 counts only when
         * written with a leading zero. For example, "07 Ops" gives 7 and "42x" gives 42, while
         * "-5" parses to -5 but is rejected. "5 Ops" fails to parse because of the space, and text
         * shorter than two characters gives null.
         */
        fun parsePrefixNumber(navigator: ButtonNavigator, text: String): Int? {
            if (text.length < 2) {
                return null
            }
            val top = text.substring(0, 2)
            val result = top.toIntOrNull() ?: return null
            if (result < 10 && !top.startsWith("0")) {
                return null
            }
            return result
        }
    }

    /**
     * Maps the configured knob mode string to a filter; a null value, or any string other than
     * "channels", "recents" or "users", falls back to INDEXED.
     */
    private fun channelsMode(): app.buttons.ContactFilter {
        val mode = app.core2.AppState.getConfig().hardwareKnobModeEntry().value
        if (mode != null) {
            when (mode) {
                "channels" -> return app.buttons.ContactFilter.CHANNELS
                "recents" -> return app.buttons.ContactFilter.RECENTS
                "users" -> return app.buttons.ContactFilter.USERS
            }
        }
        return app.buttons.ContactFilter.INDEXED
    }

    /**
     * Returns false only when the client refuses the selection, and returns true even when
     * announce is unset and no focus is requested. Without session state, only the listener's
     * onResume is called, and only if a listener was given.
     */
    private fun selectChannel(
        contact: app.contacts.model.Contact,
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        if (!allowsMessage(contact, null, null, source, null)) {
            return false
        }
        if (announce) {
            val sessionState = app.core2.AppState.getSessionState()
            if (sessionState != null) {
                sessionState.requestFocus(contact, announceEvents)
            } else if (announceEvents != null) {
                announceEvents.onResume()
            }
        }
        return true
    }

    /**
     * Returns null when there is no client, no conversation or no prefix-numbered contact.
     * Otherwise it steps by offset through the contacts sorted by key and wraps at both ends: with
     * 3 entries and the current one at index 2, offset 1 gives 3, which wraps to 0, and offset -1
     * from index 0 gives -1, which wraps to 2.
     */
    private fun findAdjacentChannel(
        channel: app.contacts.model.Contact?,
        offset: Int
    ): app.contacts.model.Contact? {
        val client = app.core2.AppState.getClient()
        val conversation = client?.getConversation()
        val sortedChannels = if (conversation != null) {
            val found = ArrayList<app.contacts.model.Contact>()
            // The contacts whose names start with a two-digit number are the knob's positions.
            conversation.forEachContact { if (parsePrefixNumber(this, it.getName() ?: "") != null) found.add(it) }
            found.sortedWith(ChannelComparator())
        } else {
            emptyList()
        }
        if (sortedChannels.isEmpty()) {
            return null
        }
        // A current contact missing from the list gives index -1, so offset 1 lands on the first
        // entry and offset -1, giving -2, wraps to the last.
        val currentIndex = sortedChannels.indexOf(channel)
        var newIndex = currentIndex + offset
        if (newIndex < 0) {
            newIndex = sortedChannels.size - 1
        } else if (newIndex >= sortedChannels.size) {
            newIndex = 0
        }
        return sortedChannels[newIndex]
    }

    /**
     * Falls back to a fresh ChannelRef when there is no client or media manager; the handlers cast
     * this value to ChannelRef to read the current contact.
     */
    override val channel: app.contacts.model.ContactChannel
        get() = app.core2.AppState.getClient()?.getMediaManager() ?: app.chat.ChannelRef()

    override fun onContactAdded(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Moves to the previous prefix-numbered contact, wrapping from the first to the last.
        val next = findAdjacentChannel((channel as ChannelRef).contact, -1) ?: return false
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onContactMoved(
        index: Int,
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Picks the contact whose two-digit name prefix equals index, so index 7 matches a name
        // starting "07". A negative index, a missing client or no match returns false.
        val next = if (index < 0) null else app.core2.AppState.getClient()?.getConversation()?.findContact { parsePrefixNumber(this, it.getName() ?: "") == index }
        if (next == null) {
            return false
        }
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onContactRemoved(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Moves to the next prefix-numbered contact, wrapping from the last to the first.
        val next = findAdjacentChannel((channel as ChannelRef).contact, 1) ?: return false
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onRosterChanged(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Uses the conversation's own next-channel order rather than the prefix-numbered list; a
        // null at any step returns false.
        val next = app.core2.AppState.getClient()?.getConversation()?.nextChannel((channel as ChannelRef).contact)
        if (next == null) {
            return false
        }
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onBlocked(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Uses the conversation's previous-user order.
        val next = app.core2.AppState.getClient()?.getConversation()?.previousUser((channel as ChannelRef).contact)
        if (next == null) {
            return false
        }
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onUnblocked(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Steps through the message store's order rather than the conversation's.
        val next = app.core2.AppState.getClient()?.getMessageStore()?.nextItem((channel as ChannelRef).contact)
        if (next == null) {
            return false
        }
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onMuted(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Steps backwards through the message store's order.
        val next = app.core2.AppState.getClient()?.getMessageStore()?.previousItem((channel as ChannelRef).contact)
        if (next == null) {
            return false
        }
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onUnmuted(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Uses the conversation's next-user order.
        val next = app.core2.AppState.getClient()?.getConversation()?.nextUser((channel as ChannelRef).contact)
        if (next == null) {
            return false
        }
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onInvited(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Uses the conversation's previous-channel order.
        val next = app.core2.AppState.getClient()?.getConversation()?.previousChannel((channel as ChannelRef).contact)
        if (next == null) {
            return false
        }
        return selectChannel(next, source, announce, announceEvents)
    }

    override fun onRenamed(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        // Steps to the next item in the current mode. The announce argument is not used; true
        // is always passed on.
        val mode = channelsMode()
        app.ui.AppGlobals.logSink.info("(BUTTONS) Switching to next $mode")
        // Each mode's handler here has its reverse in onStatusChanged: onUnblocked and onMuted,
        // onRosterChanged and onInvited, onUnmuted and onBlocked, onContactRemoved and
        // onContactAdded.
        return when (mode) {
            app.buttons.ContactFilter.INDEXED -> onUnblocked(source, true, announceEvents)
            app.buttons.ContactFilter.CHANNELS -> onRosterChanged(source, true, announceEvents)
            app.buttons.ContactFilter.RECENTS -> onUnmuted(source, true, announceEvents)
            app.buttons.ContactFilter.USERS -> onContactRemoved(source, true, announceEvents)
            else -> false
        }
    }

    override fun onStatusChanged(
        source: app.ui.ScreenId?,
        announce: Boolean,
        announceEvents: app.ui.LifecycleListener?
    ): Boolean {
        val mode = channelsMode()
        app.ui.AppGlobals.logSink.info("(BUTTONS) Switching to previous $mode")
        // As in onRenamed, the announce argument is ignored and true is passed on.
        return when (mode) {
            app.buttons.ContactFilter.INDEXED -> onMuted(source, true, announceEvents)
            app.buttons.ContactFilter.CHANNELS -> onInvited(source, true, announceEvents)
            app.buttons.ContactFilter.RECENTS -> onBlocked(source, true, announceEvents)
            app.buttons.ContactFilter.USERS -> onContactAdded(source, true, announceEvents)
            else -> false
        }
    }

    /**
     * Returns the client's isAllowed(null), or false when there is no client.
     */
    override fun isEmpty(): Boolean {
        return app.core2.AppState.getClient()?.isAllowed(null) ?: false
    }

    override fun allowsMessage(
        contact: app.contacts.model.Contact?,
        subchannel: String?,
        channelUser: app.contacts.model.ChannelUser?,
        source: app.ui.ScreenId?,
        target: app.ui.Screen?
    ): Boolean {
        // A null source becomes ScreenId.None and a null target becomes TalkScreen. Without
        // a client the result is false.
        return app.core2.AppState.getClient()?.selectContact(
            contact,
            subchannel,
            channelUser,
            source ?: app.ui.ScreenId.None,
            target ?: app.ui.Screen.TalkScreen
        ) ?: false
    }
}
