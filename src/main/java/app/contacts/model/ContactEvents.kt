/*
 * Handles contact list events such as add, remove, move, block, mute, rename and status change,
 * each tagged with the screen it came from, and checks whether a message is allowed. Each handler
 * returns a Boolean and takes an announce flag and an optional lifecycle listener. selectContact
 * and nextContact have default bodies that call onStatusChanged and onRenamed, so overriding those
 * two also changes what the car mode swipes do.
 */
package app.contacts.model

import app.ui.LifecycleListener
import app.ui.Screen
import app.ui.ScreenId

interface ContactEvents {
    fun onContactAdded(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    fun onContactRemoved(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    /**
     * The defaults let a caller pass only the new index: source ChannelSelector, announce true and
     * no listener.
     */
    fun onContactMoved(
        index: Int,
        source: ScreenId? = ScreenId.ChannelSelector,
        announce: Boolean = true,
        announceEvents: LifecycleListener? = null
    ): Boolean

    fun onRosterChanged(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    fun onBlocked(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    fun onUnblocked(source: ScreenId?, announce: Boolean = true, announceEvents: LifecycleListener? = null): Boolean
    fun onInvited(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    fun onRenamed(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    fun onMuted(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    fun onUnmuted(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    fun onStatusChanged(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean
    val channel: ContactChannel

    /** The previous contact in the current mode (car mode's right swipe). */
    fun selectContact(source: ScreenId?, announce: Boolean, announceEvents: LifecycleListener?): Boolean =
        onStatusChanged(source, announce, announceEvents)

    /** The next contact in the current mode (car mode's left swipe). */
    fun nextContact(source: ScreenId?, announce: Boolean): Boolean = onRenamed(source, announce, null)
    fun isEmpty(): Boolean

    /**
     * The app exits; the selection holds nothing that needs releasing.
     */
    fun shutdown() {
    }

    /**
     * With the defaults there is no subchannel or channel user, the source is None and the target
     * is TalkScreen, so allowsMessage(contact) asks about the talk screen.
     */
    fun allowsMessage(
        contact: Contact?,
        subchannel: String? = null,
        channelUser: ChannelUser? = null,
        source: ScreenId? = ScreenId.None,
        target: Screen? = Screen.TalkScreen
    ): Boolean
}
