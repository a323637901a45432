/*
 * Feeds a notification builder with state read from AppState's current client and config, and with
 * cached PendingIntents. The client-dependent getters fall back to null, 0 or false when no client
 * exists. The counts are also 0 unless contacts are always shown and the matching config switches
 * are on. The app-open and status-toggle intents are built once and reused. The talk-screen and
 * PTT intents are rebuilt only when the target's route changes, and each keeps a copy of its last
 * target for that check. Every intent uses its own request code, from 0 to 3.
 */
package com.seldezo.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.channel.Channel2
import app.channel.ChatEntry
import app.channel.ChatUser
import app.chat.ChannelRef
import app.chat.MessageManager
import com.seldezo.ui.notifications.NotificationIconReceiver
import app.contacts.model.Contact
import app.core2.AppState
import app.core2.DeviceInfo2
import app.ui.AppGlobals
import app.language.TextFormatter
import app.messages.ChatItem
import app.messages.ItemComparator
import app.messages.RecentsManager
import app.notification.openTalkScreenIntent
import app.notification.toggleMessageIntent
import app.notification.NotificationSource
import app.settings2.ConfigAccess

class NotificationActions(appContext: Context) : NotificationSource {
    private val appContext: Context = appContext
    /**
     * Null until the first getContentIntent call, then returned as is.
     */
    private var openAppIntent: PendingIntent? = null
    private var toggleStatusIntent: PendingIntent? = null
    private var chatIntent: PendingIntent? = null
    /**
     * Copy of the target that chatIntent was built for; getPttIntent compares routes against it.
     */
    private var chatContact: ChannelRef? = null
    private var contactIntent: PendingIntent? = null
    /**
     * Plays the same role as chatContact, for contactIntent and getTalkScreenIntent.
     */
    private var contact: ChannelRef? = null
    private val notificationFlags: Int
        /**
         * FLAG_IMMUTABLE exists only from API 23 (M), so older versions get just
         * FLAG_UPDATE_CURRENT. That flag makes a repeated request with the same code update the
         * existing intent's extras.
         */
        private get() = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT

    /// NotificationSource
    override fun getContext(): Context {
        return appContext
    }

    override fun getNotificationHelper(): ConfigAccess {
        return AppState.getConfig()
    }

    override fun getStrings(): TextFormatter {
        return AppState.getLanguageManager()
    }

    override fun getTitle(): String? {
        val c = AppState.getClient()
        // Returns the account id as soon as any one of signing in, chat state ready or
        // always-show-contacts holds.
        return if (c == null || !c.isSigningIn() && !c.isChatStateReady() && !c.isAlwaysShowContacts()) null else c.accountId
    }

    override fun getDefaultName(): String {
        return AppGlobals.appName
    }

    override fun getStatus(): Int {
        val c = AppState.getClient()
        return if (c != null && c.isOnline) c.status2() else 0
    }

    override fun getActiveContact(): ChannelRef? {
        // A valid selected contact wins. Otherwise the pending items are sorted in place with
        // ItemComparator, and the first usable one names the contact.
        val current = AppState.getClient() ?: return null
        val mc = current.selectedContact
        if (mc.isValid) {
            return mc
        }
        val client = AppState.getClient()
        val store = client?.messageStore ?: return null
        val messages = store.getAllPending()
        messages.sortWith(ItemComparator.getInstance())
        var contactEntry: Contact? = null
        for (message in messages) {
            // A ChatEntry is itself the contact, and a ChatItem gives its contact if that is
            // non-null. Other items are skipped, so null comes back when nothing qualifies.
            if (message is ChatEntry) {
                contactEntry = message
                break
            }
            if (message !is ChatItem) {
                continue
            }
            contactEntry = message.contact
            if (contactEntry != null) {
                break
            }
        }
        if (contactEntry == null) {
            return null
        }
        val contactRef = ChannelRef(contactEntry, null, null)
        return contactRef
    }

    override fun isProfileVisible(): Boolean {
        val c = AppState.getClient()
        return c != null && c.isInitialized()
    }

    override fun isSigningOut(): Boolean {
        val c = AppState.getClient()
        return c != null && c.isChatStateReady()
    }

    override fun isSigningIn(): Boolean {
        val c = AppState.getClient()
        return c != null && c.isSigningIn()
    }

    override fun isPttEnabled(): Boolean {
        val c = AppState.getClient()
        return c != null && c.isPremium()
    }

    override fun hasStatusIcon(): Boolean {
        val c = AppState.getClient()
        return (c != null
                && !c.isSigningIn() && !c.isChatStateReady() && c.isAlwaysShowContacts() && !c.isSearchActive())
    }

    /**
     * Checks run in order: null contact or client, then reachability (online or always-show, and
     * root or offline-deliverable), then kind. Kind 0 is false for a non-guest ChatUser and
     * otherwise left to the Kindle check. Root kinds 1 and 3 are false for a flagged Channel2 or
     * in repeater mode, and otherwise left to the Kindle check. Everything else, including
     * non-root kinds 1 and 3, is true.
     */
    override fun canTalkTo(contact: Contact?): Boolean {
        if (contact == null) {
            return false
        }
        val c = AppState.getClient()
        if (c == null) {
            return false
        }
        val session = c.groupManager.activeIncoming
        // True when the active incoming session comes from this contact and is deferred.
        val repeaterMode = session != null && session.isFromSender(contact) && session.isDeferred
        if (!c.isOnline && !c.isAlwaysShowContacts() || !contact.isRoot() && !c.canDeliverOffline(contact)) {
            return false
        }
        when (contact.kind) {
            0 -> {
                val user = if (contact is ChatUser) contact as ChatUser? else null
                if (user != null && !user.isGuest) {
                    return false
                }
                return DeviceInfo2.isKindleWithoutStore()
            }
            1, 3 -> {
                if (contact.isRoot()) {
                    val ch = if (contact is Channel2) contact as Channel2? else null
                    if (ch != null && ch.isFlag2()) {
                        return false
                    }
                    if (repeaterMode) {
                        return false
                    }
                    return DeviceInfo2.isKindleWithoutStore()
                }
            }
        }
        return true
    }

    override fun getContentIntent(): PendingIntent? {
        if (openAppIntent != null) {
            return openAppIntent
        }
        val context: Context = appContext
        val intent = Intent("com.seldezo.openApp", null)
        val i = intent.setClassName(AppGlobals.appContext, ProxyActivity::class.java.name)
        val result = PendingIntent.getActivity(context, 0, i, notificationFlags)
        openAppIntent = result
        return result
    }

    override fun getStatusIntent(): PendingIntent? {
        if (toggleStatusIntent != null) {
            return toggleStatusIntent
        }
        val context: Context = appContext
        val intent = Intent("com.seldezo.toggleStatus", null)
        val i = intent.setClassName(AppGlobals.appContext, NotificationIconReceiver::class.java.name)
        val result = PendingIntent.getBroadcast(context, 1, i, notificationFlags)
        toggleStatusIntent = result
        return result
    }

    override fun getTalkScreenIntent(contact: ChannelRef?): PendingIntent? {
        // The cached intent is kept while the new target has the same route as the stored copy.
        // Otherwise a new intent with request code 3 replaces it, and contact.copy() or null
        // becomes the stored target.
        if (contactIntent != null && ChannelRef.sameRouteAs(this.contact, contact)) {
            return contactIntent
        }
        val intent = openTalkScreenIntent(contact)
        val result = PendingIntent.getActivity(appContext, 3, intent, notificationFlags)
        this.contactIntent = result
        this.contact = if (null != contact) contact!!.copy() else null
        return result
    }

    override fun getPttIntent(contact: ChannelRef?): PendingIntent? {
        // Follows the same reuse rule as getTalkScreenIntent, with request code 2 and a broadcast
        // built by toggleMessageIntent.
        if (chatIntent != null && ChannelRef.sameRouteAs(chatContact, contact)) {
            return chatIntent
        }
        this.chatContact = if (null != contact) contact!!.copy() else null
        val result = PendingIntent.getBroadcast(appContext, 2, toggleMessageIntent(contact), notificationFlags)
        chatIntent = result
        return result
    }

    override fun getAddressBookCount(): Int {
        val c = AppState.getClient()
        val config = AppState.getConfig()
        // The address-book count needs a client, always-shown contacts and notifications enabled;
        // any miss gives 0.
        return if (c == null || !c.isAlwaysShowContacts() || !config.getNotificationsEnabled().value) {
            0
        } else c.cache.addressBookCount
    }

    override fun getPendingMessageCount(): Int {
        val c = AppState.getClient()
        return if (c == null || !c.isAlwaysShowContacts()) {
            0
        } else c.conversation.pendingCount
    }

    override fun getContactRequestCount(): Int {
        val c = AppState.getClient()
        val config = AppState.getConfig()
        // Contact requests also need the client to be online and the show-counts setting to be on.
        return if (c == null || !c.isAlwaysShowContacts() || !c.isOnline || !config.getNotificationsEnabled().value || !config.getShowCounts().value) {
            0
        } else c.cache.activeCount
    }

    override fun getChannelInviteCount(): Int {
        val c = AppState.getClient()
        val config = AppState.getConfig()
        // Invites need a client that is online and always shows contacts, plus channel invites
        // enabled. The value is the conversation's unread count.
        return if (c == null || !c.isAlwaysShowContacts() || !c.isOnline || !config.getChannelInvitesEnabled().value) {
            0
        } else c.conversation.getUnreadCount()
    }

    override fun getSession(): MessageManager? {
        val c = AppState.getClient()
        return if (c == null) null else c.groupManager
    }

    override fun getCallManager(): RecentsManager? {
        val c = AppState.getClient()
        return if (c == null) null else c.messageStore
    }
}
