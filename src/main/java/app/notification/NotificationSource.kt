/*
 * Declares everything the notification helpers read from the rest of the app: context and strings,
 * own status and sign-in state, pending counts, the message session and active contact, display
 * settings, and the PendingIntents attached to buttons. ContactNotification queries it on each
 * refresh and populate.
 */
package app.notification

import android.app.PendingIntent
import android.content.Context
import app.chat.ChannelRef
import app.chat.MessageManager
import app.contacts.model.Contact
import app.language.TextFormatter
import app.messages.RecentsManager
import app.settings2.ConfigAccess

interface NotificationSource {
    fun getContext(): Context
    /**
     * A null result leaves ContactNotification's text fields unset.
     */
    fun getStrings(): TextFormatter?
    fun getStatus(): Int
    fun isPttEnabled(): Boolean
    fun isSigningIn(): Boolean
    fun isSigningOut(): Boolean
    fun getContactRequestCount(): Int
    fun getChannelInviteCount(): Int
    fun getAddressBookCount(): Int
    fun getSession(): MessageManager?
    fun getActiveContact(): ChannelRef?
    fun getCallManager(): RecentsManager?

    fun getTitle(): String?
    fun getPendingMessageCount(): Int
    fun getTalkScreenIntent(contact: ChannelRef?): PendingIntent?
    fun getStatusIntent(): PendingIntent?
    fun getPttIntent(contact: ChannelRef?): PendingIntent?
    fun canTalkTo(contact: Contact?): Boolean

    fun getDefaultName(): String?
    fun getNotificationHelper(): ConfigAccess
    fun hasStatusIcon(): Boolean

    fun getContentIntent(): PendingIntent?
    fun isProfileVisible(): Boolean
}
