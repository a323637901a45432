/*
 * Keeps one BaseNotifier per conversation, keyed by account, kind and name, and publishes how many
 * exist. Incoming updates go through postItem. postItem applies the systemNotifications setting,
 * creates a CallNotifier for a new key, records the message time and queues the item. Seen,
 * deleted and status callbacks remove items or whole notifiers, and each change to the map is
 * followed by pushing the new size into the subject. CallNotifier sends show and hide to a shared
 * alert policy, which starts and stops timers per key.
 */
package app.notification

import app.account.Account2
import android.content.Context
import scope.ApplicationScope
import app.channel.ChatEntry
import app.chat.ChatListener
import app.chat.MenuActions
import app.chat.writeText
import app.core2.AppState
import app.di2.InstanceProvider
import events.AccountChangedEvent
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import app.message.CallManager
import app.request.ContactRequest
import io.reactivex.rxjava3.core.Observable
import app.signin.SignInMethod
import soundtimer.SoundTimers
import app.ui.AppGlobals
import app.util2.StringUtils

class NotificationCenter : ChatListener, MenuActions {
    /**
     * The notification channel given to every CallNotifier created here.
     */
    private val channelName: String = "call_alert"

    /**
     * Keyed by makeKey; a key keeps its notifier until a reset path removes it, even if its queue
     * has emptied.
     */
    private val notifiers = ConcurrentHashMap<String, BaseNotifier>()
    /**
     * Seeded with 0, so a subscriber to countFlow gets the current notifier count at once.
     */
    private val subject = BehaviorSubject.create<Int>()
    init {
        this.subject.onNext(0)
    }

    private var tracker: NotificationAlertPolicy? = null

    /**
     * Created on first use; every show, hide and timer refresh shares this one instance.
     */
    private fun getTracker(): SoundTimers {
        if (this.tracker == null) this.tracker = NotificationAlertPolicy()
        return this.tracker!!
    }

    override val countFlow: Observable<Int>
        get() {
            return subject
        }

    override val count: Int
        get() {
            return notifiers.size
        }

    /**
     * The alerts shown, one per notifier.
     */
    fun getAlertCount(): Int = count

    /**
     * The contact requests waiting in the session's request queue.
     */
    fun getRequestCount(): Int {
        // A missing client, cache or queue counts as zero; the size is read under the queue's own
        // lock.
        val queue = AppState.getClient()?.getCache()?.getQueue() ?: return 0
        synchronized(queue) {
            return queue.size
        }
    }

    /**
     * The newest contact request waiting, null when there is none.
     */
    fun getLatestRequest(): ContactRequest? {
        val queue = AppState.getClient()?.getCache()?.getQueue() ?: return null
        synchronized(queue) {
            // Entries that are not ContactRequest are skipped; an empty result gives null.
            return queue.filterIsInstance<ContactRequest>().maxByOrNull { it.getTimestamp() }
        }
    }

    /**
     * show starts the alert timer under this notifier's key unless a call is in progress, and a
     * null callManager counts as no call; hide stops that timer.
     */
    class CallNotifier internal constructor(
        context: Context,
        name: String,
        isChannel: Boolean,
        connectChannel: Boolean,
        accountId: String,
        contactResolver: ContactResolver,
        private val callManager: CallManager?,
        private val notifier: NotificationCenter,
        private val key: String,
        policy: NotificationFilter,
        channel: String
    ) :
        BaseNotifier(
            context, name, isChannel, connectChannel, accountId, contactResolver,
            policy, channel
        ) {

        override fun show(item: NotificationItem) {
            if ((callManager?.isInCall() != true)) {
                notifier.getTracker().start(key, item, isChannel)
            }
        }

        override fun hide() {
            notifier.getTracker().stop(key)
        }
    }

    /**
     * Returns without effect when there is no client or the settings filter the item out;
     * otherwise it finds or creates the conversation's notifier, updates the stored message state
     * and queues the item.
     */
    private fun postItem(item: NotificationItem, toName: String, toAccountId: String) {
        val client = AppState.getClient()
        if (client == null) return

        val context = AppGlobals.appContext
        var accountId = toAccountId
        // An empty account id is only logged; processing continues with the empty id.
        if (accountId.isEmpty()) {
            val logger = AppGlobals.logSink
            val acct = client.currentUser
            writeText("(NOTIFICATION) Attempting to add a notification without an account id. Current account id is ", acct?.getHost() ?: "", "", logger)
        }
        val type = item.type

        // Decide whether the notification settings filter this item out
        val author = item.author
        // Type 2 items always pass. Other items are dropped when the setting is none, or when it
        // is users and the item has an author. On the current account they pass only when
        // shouldSuppress returns true; on other accounts they pass.
        var block = false
        val current = AppState.getClient()
        if (current != null) {
            if (type == 2) {
                block = false
            } else {
                val config = AppState.getConfig()
                val policy = config.getString("systemNotifications")
                if (author != null && (StringUtils.compareText(policy, "users") == 0)) {
                    block = true
                } else if (StringUtils.compareText(policy, "none") == 0) {
                    block = true
                } else {
                    val acct = current.currentUser
                    if (StringUtils.compareText(accountId, acct?.getHost()) == 0) {
                        block = !current.shouldSuppress(toName, author != null)
                    }
                }
            }
        } else {
            block = true
        }
        if (block) return
        val accountState = client.userState
        var account = accountState?.get(accountId)
        // An unknown account id falls back to a new Account2, so the resolver always has an
        // account and a server.
        if (account == null) {
            account = Account2()
        }
        val accProvider = InstanceProvider(account!!)
        val srvProvider = InstanceProvider(account!!.getServer())

        val contactResolver = ContactResolver(accProvider, srvProvider, AppGlobals.displayNames, AppState.getConfig())

        // An item with an author counts as a channel; the same flag is used for the key and for
        // isChannel.
        val key = makeKey(toName, author != null, accountId)
        // Whether the item has an attachment URL becomes the notifier's connectChannel, fixed when
        // the notifier is first created.
        var hasImage = item.hasAttachmentUrl()

        var notifier = notifiers[key]
        val callManager = AppState.getMessaging()
        if (notifier == null) {
            val isChannel = author != null
            val policy = NotificationFilter(AppState.getConfig())
            notifier = CallNotifier(
                context,
                toName,
                isChannel,
                hasImage,
                accountId,
                contactResolver,
                callManager,
                this,
                key,
                policy,
                channelName
            )
            // Only a new key changes the map, so the count is republished only then.
            notifiers[key] = notifier
            subject.onNext(count)
        }

        // Items with a timestamp update the message state: in the channel info for the signed-in
        // account, through a listener for a handled item on another account, or on that account's
        // own state otherwise.
        if (item.timestamp != 0L) {
            val acct = client.currentUser
            if ((acct?.isLinkedTo(accountId) == true)) {
                AppState.getChannelInfo().updateState(toName,
                    author != null, item.timestamp, type)
            } else if (item.handled) {
                // Once the user switches to that account, open the contact
                ApplicationScope.subscribeCode(1) { event ->
                    if (event is AccountChangedEvent) {
                        val signIn = event.signIn
                        // Only an account switch to a linked account looks up the contact by name
                        // with type 0 and passes it to isAllowed.
                        if (signIn?.method === SignInMethod.ACCOUNT_SWITCH) {
                            val c = AppState.getClient()
                            val currentUser = c?.currentUser
                            val linked = (currentUser?.isLinkedTo(accountId) == true)
                            var contact: ChatEntry? = null
                            if (linked) {
                                contact = AppState.getClient()?.conversation?.getContactByNameAndType(
                                    toName, 0)
                            }
                            if (contact != null) AppState.getClient()?.isAllowed(contact)
                        }
                    }
                }
            } else {
                val am = client.userState
                val ac = am?.get(accountId)
                if (ac != null) {
                    ac.updateState(toName, author != null,
                        item.timestamp.toLong(), type)
                }
            }
        }

        // add runs for existing notifiers too, so repeated updates add more items to the same
        // notification.
        notifier!!.add(item)
    }

    /**
     * With setting none, non-type-2 items are dismissed on every notifier; with users, only on
     * channel notifiers. Emptied notifiers are dropped, and any other setting returns without
     * changes.
     */
    private fun updateVisibility() {
        val config = AppState.getConfig()
        val policy = config.getString("systemNotifications")
        var optNone = (StringUtils.compareText(policy, "none") == 0)
        var optUsers = optNone || (StringUtils.compareText(policy, "users") == 0)
        if (!optNone && !optUsers) return
        val i = notifiers.entries.iterator()
        while (i.hasNext()) {
            val entry = i.next()
            val item = entry.value
            if (optNone || (optUsers && item.isChannel)) item.dismissNonAlerts()
            if (item.count < 1) i.remove()
        }
        subject.onNext(count)
    }

    private fun makeKey(name: String, channel: Boolean, accountId: String?): String {
        // Parts are joined by newlines: account a, channel bob gives a, newline, channel, newline,
        // bob. A null account id becomes empty.
        return ((accountId ?: "") + "\n" + (if (channel) "channel" else "user") + "\n" + name)
    }

    /**
     * Resets and drops every notifier on the given account, then republishes the count.
     */
    override fun onNotice(accountId: String) {
        val it = notifiers.entries.iterator()
        while (it.hasNext()) {
            val pair = it.next()
            val notifier = pair.value
            if (StringUtils.compareText(accountId, notifier!!.accountId) == 0) {
                notifier.reset()
                it.remove()
            }
        }
        subject.onNext(count)
    }

    /**
     * Reposts each notifier without changing any queue.
     */
    override fun refresh2() {
        val it = notifiers.entries.iterator()
        while (it.hasNext()) {
            val pair = it.next()
            val notifier = pair.value
            notifier!!.refresh()
        }
    }

    /**
     * Removes the item by id from its conversation's notifier. An item without an id, or with no
     * matching notifier, is ignored, and the notifier stays in the map even if it empties.
     */
    override fun onMessage(item: NotificationItem, contactName: String, accountId: String) {
        val id: String = item.id ?: return
        val key = makeKey(contactName, (item.author != null), accountId)
        val notifier: BaseNotifier? = notifiers[key]
        notifier?.remove(id)
    }

    override fun onMessageUpdate(item: NotificationItem, contactName: String, accountId: String) {
        postItem(item, contactName, accountId)
    }

    /**
     * Takes a message's entry off its contact's notification, as onMessage does when the message
     * has been seen.
     */
    fun cancel(entry: notifications.NotificationHelper.Entry) {
        onMessage(entry.item, entry.contactName, entry.accountId)
    }

    /**
     * Reposts a copy of the item for the current account unless shouldNotify returns true for its
     * timestamp. The copy has timestamp 0, so postItem skips the state update.
     */
    override fun onMessageDeleted(item: NotificationItem, toName: String?) {
        if (toName.isNullOrEmpty()) return
        val client = AppState.getClient()
        if (client == null) return
        if (item.timestamp != 0L) {
            if (AppState.getChannelInfo().shouldNotify(
                    toName,
                    item.author != null,
                    item.timestamp.toLong(),
                    item.type
                )
            ) return
        }
        val item2 = NotificationItem(
            item.type, item.author, 0L,
            item.text, AppState.getLanguageManager(), item.id
        )
        item2.message = item.message
        val meUsername = client.currentUser?.getHost()
        postItem(item2, toName!!, meUsername ?: "")
    }

    /**
     * Timers are refreshed first, then the settings filter is applied again to the existing
     * notifiers.
     */
    override fun onShow() {
        getTracker().refreshTimers()
        updateVisibility()
    }

    override fun onHide() {
        getTracker().refreshTimers()
    }

    /**
     * Resets every notifier, empties the map and publishes 0.
     */
    override fun refresh() {
        val it = notifiers.entries.iterator()
        while (it.hasNext()) {
            val pair = it.next()
            val notifier: BaseNotifier = pair.value
            notifier.reset()
        }
        notifiers.clear()
        subject.onNext(0)
    }

    /**
     * Reached from the swipe-away intent; only the matching notifier is reset and dropped.
     */
    override fun onStatusChanged(contactName: String, channel: Boolean, accountId: String) {
        val acId = accountId
        val key = makeKey(contactName, channel, acId)
        val notifier: BaseNotifier? = notifiers[key]
        if (notifier == null) return
        notifier.reset()
        notifiers.remove(key)
        subject.onNext(count)
    }

    /** Every alert shown is taken down (car mode switching contact). */
    fun dismissAll() = refresh()

    /**
     * Applies the settings filter again; notifiers holding only type 2 items are kept.
     */
    override fun dismiss() {
        updateVisibility()
    }
}
