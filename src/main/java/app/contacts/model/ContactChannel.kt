/*
 * Decides whether a message may go to a contact, optionally in a subchannel and from a given
 * channel user, noting the screen it came from.
 */
package app.contacts.model

import app.ui.ScreenId

interface ContactChannel {
    /**
     * An evaluate result: the allow decision and the contact it concerns, both fixed at
     * construction.
     */
    class Outcome(private val allowed: Boolean, private val contact: Contact?) {
        fun isAllowed(): Boolean = allowed
        fun getContact(): Contact? = contact
    }

    fun isValid(): Boolean
    fun isAllowed(): Boolean
    fun getSubchannel(): String?
    fun getChannelUser(): ChannelUser?
    fun getContact(): Contact?
    fun getSource(): ScreenId
    fun getPriority(): Int
    fun getReason(): String?
    fun check(contact: Contact?, subchannel: String?, channelUser: ChannelUser?): Boolean
    fun evaluate(contact: Contact?, subchannel: String?, channelUser: ChannelUser?, source: ScreenId): Outcome
    fun matchesSubchannel(subchannel: String?): Boolean
    fun isSameAs(contact: ContactChannel?): Boolean
}
