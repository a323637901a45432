/*
 * Turns a button and an account index into a connection target, reading the session manager's
 * channel state first and falling back to the contact from the provider function. resolveTarget
 * tries its candidates in a fixed order. It passes contacts found in the conversation or the
 * current app to resolveFocusedTarget, which, when joining is allowed, may call the session
 * manager to select a default contact or connect a channel. All three public methods run
 * resolveTarget; they differ only in whether canJoin is forced true and whether the result's flag
 * is kept.
 */
package app.button

import app.chat.SessionManager
import app.chat.ChannelRef
import app.chat.ContactBase
import app.channel.ChatEntry
import app.channel.ChatUser
import app.core2.ConnectionTarget

/**
 * Resolves the contact, subchannel and channel user that a button acts on,
 * from the channel state, the selected contact and the focused contact.
 */
class ButtonContactResolver(
    private val appController: SessionManager?,
    private val focusedContactProvider: () -> ChatEntry?
) : BindingResolver {

    /**
     * Builds the result for a known contact. A private contact with status 0 gives an empty target
     * with the flag set, after connecting by name when canJoin is true. Any other private contact
     * keeps the channel's subchannel and user only when the channel's contact is the same one. A
     * non-guest ChatUser gives an empty target with the flag set, and anything else becomes a
     * target holding just the contact.
     */
    private fun resolveFocusedTarget(
        fromCurrentApp: Boolean,
        channelRef: ChannelRef,
        contact: ChatEntry,
        canJoin: Boolean
    ): BindingResolver.BindingResult {
        // Default contact selection happens only for contacts taken from the current app, and only
        // when they are online and joining is allowed.
        if (fromCurrentApp && canJoin && contact.isOnlineNow) {
            appController?.selectDefaultContact(false)
        }

        return if (contact.isPrivate) {
            if (contact.status == 0) {
                if (canJoin) {
                    appController?.connectChannel(contact.name, false)
                }
                BindingResolver.BindingResult(ConnectionTarget(null, null, null), true)
            } else {
                val channelContact = channelRef.contact
                val sameContact = channelContact != null && channelContact.sameAs(contact)
                val subchannel: String? = if (sameContact) channelRef.subchannel else null
                val channelUser = if (sameContact) channelRef.channelUser else null
                BindingResolver.BindingResult(ConnectionTarget(contact, subchannel, channelUser), false)
            }
        } else if (contact is ChatUser && !contact.isGuest) {
            BindingResolver.BindingResult(ConnectionTarget(null, null, null), true)
        } else {
            BindingResolver.BindingResult(ConnectionTarget(contact, null, null), false)
        }
    }

    /**
     * Order: the contact whose id the button resolves for the current user, then the channel's own
     * contact, then the current app, all three only when mediaManager exists. Next comes the
     * provider's contact, then the channel's fields even when its contact is null, and last an
     * empty target with the flag set.
     */
    private fun resolveTarget(button: ContactBase, index: Int, canJoin: Boolean): BindingResolver.BindingResult {
        var target: ChatEntry?
        val channelRef = appController?.mediaManager
        if (channelRef != null) {
            val conversation = appController?.conversation
            target = if (appController == null || conversation == null) {
                null
            } else {
                conversation.getContactById(button.resolveAccount(index, appController.currentUser.getId()))
            }

            if (target != null) {
                return resolveFocusedTarget(false, channelRef, target, canJoin)
            }

            val channelContact = channelRef.contact
            if (channelContact != null) {
                return BindingResolver.BindingResult(
                    ConnectionTarget(
                        channelContact,
                        channelRef.subchannel,
                        channelRef.channelUser
                    ), false
                )
            }

            val currentApp = appController?.currentApp
            if (currentApp != null) {
                return resolveFocusedTarget(true, channelRef, currentApp, canJoin)
            }
        }

        target = focusedContactProvider()
        if (target != null) {
            return BindingResolver.BindingResult(ConnectionTarget(target, null, null), false)
        }

        val channelRef2 = appController?.mediaManager
        if (channelRef2 != null) {
            return BindingResolver.BindingResult(ConnectionTarget(channelRef2.contact, channelRef2.subchannel, channelRef2.channelUser), false)
        }
        return BindingResolver.BindingResult(ConnectionTarget(null, null, null), true)
    }

    override fun getBinding(button: ContactBase, index: Int): ConnectionTarget {
        return getBindingAndAct(button, index, true)
    }

    override fun resolveBinding(button: ContactBase, canJoin: Boolean, index: Int): BindingResolver.BindingResult {
        return resolveTarget(button, index, canJoin)
    }

    override fun getBindingAndAct(button: ContactBase, index: Int, canJoin: Boolean): ConnectionTarget {
        return resolveTarget(button, index, canJoin).binding
    }
}
