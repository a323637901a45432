/*
 * Keeps the queued message items for one contact or channel on one account and turns them into a
 * single system notification. add, remove, dismissNonAlerts and reset change the items queue and
 * then call postNotification. postNotification rebuilds the whole notification from the queue each
 * time: avatar, ticker, count badge, small icon, one content line per item, and the tap and swipe
 * intents. Subclasses supply show and hide; add calls show, and postNotification calls hide once
 * the queue is empty. Avatars that finish loading later come back through applyImage, which posts
 * again with that image.
 */
package app.notification

import app.chat.AppServices
import app.chat.writeText
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.RemoteException
import app.channel.ChatEntry
import app.contacts.model.Contact
import app.core2.AppState
import app.core2.ImageUtils
import app.icons.FileNode
import app.message.ConversationFactory
import app.ui.AppGlobals
import app.util2.StringUtils
import com.ibnux.banten.R
import com.seldezo.ui.TileIcons
import com.seldezo.ui.ProxyActivity
import com.seldezo.ui.UiUtils
import com.seldezo.ui.notifications.NotificationIconReceiver
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * username, isChannel and accountId name the conversation and are copied into both intents, so the
 * tap and swipe handlers receive the same three values NotificationCenter builds its key from.
 */
abstract class BaseNotifier(
    private val context: Context,
    private val username: String,
    val isChannel: Boolean,
    private val connectChannel: Boolean,
    val accountId: String,
    private val contactResolver: ConversationFactory,
    private val displayPolicy: NotificationFilter,
    notificationChannel: String
) {
    /**
     * One builder per notifier, reused for every post; each postNotification overwrites its fields
     * and then calls show or hide on it.
     */
    private val builder: LegacyNotification = AppNotification.create(context, 0, notificationChannel) as LegacyNotification
    /**
     * A concurrent queue, so count and the loops here can read it while items are added or removed
     * elsewhere.
     */
    val items: ConcurrentLinkedQueue<NotificationItem> = ConcurrentLinkedQueue<NotificationItem>()

    /**
     * Time of the newest add, used as the notification's when; set back to 0 whenever items are
     * cleared or dismissed.
     */
    private var lastTime: Long = 0
    /**
     * Set by any type 2 item and cleared only when the queue empties; it selects the alert small
     * icon.
     */
    private var alerting = false
    /**
     * Copies handled from the most recently added item; it selects the plain icon and sets
     * openHistoryScreen to false in the tap intent.
     */
    private var quiet = false
    /**
     * Avatar loader, created on demand in postNotification and released once the queue is empty.
     */
    private var icon: TileIcons? = null

    abstract fun show(item: NotificationItem)

    abstract fun hide()

    val count: Int
        get() {
            return items.size
        }

    /**
     * The item is queued and posted in every case, but show runs only for type 2 items or when the
     * contact resolves and is not blocked by the user.
     */
    fun add(item: NotificationItem) {
        lastTime = System.currentTimeMillis()
        items.add(item)
        quiet = item.handled
        if (item.type == 2) {
            alerting = true
            show(item)
        } else {
            // Only known contacts that are not blocked are announced
            val conv: Contact? = contact
            if ((conv != null) && !(conv as ChatEntry).isBlockedByMe) {
                show(item)
            }
        }
        postNotification(null)
    }

    /**
     * The emptied queue makes postNotification take the notification down and release the loader.
     */
    fun reset() {
        hide()
        items.clear()
        lastTime = 0
        postNotification(null)
    }

    /**
     * Removes every item whose type is not 2 and reposts only if something was removed, so a queue
     * holding only type 2 items is left as it is.
     */
    fun dismissNonAlerts() {
        var changed = false
        val ti: MutableIterator<NotificationItem> = items.iterator()
        while (ti.hasNext()) {
            val ni: NotificationItem = ti.next()
            if (ni.type != 2) {
                ti.remove()
                changed = true
            }
        }
        if (changed) {
            lastTime = 0
            postNotification(null)
        }
    }

    /**
     * Resolved again on every read. For the signed-in linked account it is looked up by name in
     * the channel or user list, otherwise through that account's own contact lookup. It is null
     * when there is no client or conversation.
     */
    val contact: Contact?
        get() {
            val c = AppState.getClient()
            if (c != null) {
                val conversation = c.conversation
                if (conversation != null) {
                    if ((AppState.getClient()?.currentUser?.isLinkedTo(this.accountId) == true)) {
                        return if (isChannel) conversation.findChannel(
                            username
                        ) else conversation.findUser(username)
                    }
                    val accountState = AppState.getClient()?.userState
                    val account = accountState?.get(this.accountId)
                    return conversation.find(account?.getContact(username, isChannel))
                }
            }
            return null
        }

    /**
     * Removes every item with this id and reposts after each removal; an empty id is ignored.
     */
    fun remove(id: String) {
        if (id.isEmpty()) return

        val ti: MutableIterator<NotificationItem> = items.iterator()
        while (ti.hasNext()) {
            val ni: NotificationItem = ti.next()
            if (ni.id == id) {
                ti.remove()
                postNotification(null)
            }
        }
    }

    fun refresh() {
        postNotification(null)
    }

    /**
     * image is an avatar that has already been loaded, or null to choose one here.
     */
    private fun postNotification(image: FileNode?) {
        // With an empty queue all state is cleared, the builder is hidden, the loader is released
        // and the subclass hide runs, so the notifier is back to its initial state.
        if (count < 1) {
            val logger = AppGlobals.logSink
            writeText("(NOTIFICATION) No items remain for ", contact?.getName() ?: "", ", removing notification", logger)
            lastTime = 0
            alerting = false
            items.clear()
            builder.hide()
            if (icon != null) {
                icon!!.release()
            }
            icon = null
            hide()
            return
        }
        // The reference taken on a passed image is released at 149 if the image is dropped, or
        // after builder.show otherwise.
        var img = image
        img?.addRef()
        // When shouldAlert is true or no image was passed, the avatar is chosen here. If handled,
        // it comes from TileIcons.createAvatarEntry with the contact's name and kind; otherwise
        // the loader renders the contact.
        val handled = this.displayPolicy.shouldAlert(this)
        if (img == null || handled) {
            val conv = contact
            img?.release()
            img = null
            if (conv != null) {
                val client = AppState.getClient()
                if (client != null && client.isInitialized()) {
                    val current = AppState.getClient()
                    val clientReady = current != null && current.isInitialized()
                    if (clientReady && icon == null) {
                        icon = TileIcons()
                        // The registered ImageListener sends later-loaded avatars back through
                        // applyImage, which calls this method again.
                        icon!!.register(ImageListener(this), UiUtils.getDimensionPixelSize(R.dimen.notification_icon_size))
                    } else if (!clientReady && icon != null) {
                        icon!!.release()
                        icon = null
                    }
                    icon?.let { loader ->
                        if (handled) {
                            img = TileIcons.createAvatarEntry(conv.getName(), conv.getName(), conv.kind, true, false)
                        } else {
                            img = loader.render(conv, true, !builder.isLegacy, 0.0f, 0.0f)
                        }
                    }
                }
            }
        }

        // The first item that carries a message is passed to createNamedItem for the title;
        // username is used when no label comes back.
        var sample: NotificationItem? = null
        for (item: NotificationItem? in items) {
            if (item!!.message != null) {
                sample = item
                break
            }
        }
        val notificationName = contactResolver.createNamedItem(username, sample?.message, handled, true).label
        val finalName = if (notificationName != null) notificationName else username
        val language = AppState.getLanguageManager()
        val ticker = StringUtils.replaceAll(language.lookupString("x_sent_you_a_message"), "%name%", finalName)
        builder.ticker = ticker
        // A badge is shown only for two or more items: one item gives 0, three items give 3.
        builder.number = if (count < 2) 0 else count
        // quiet takes precedence over alerting: a handled last item shows the plain icon even
        // while a type 2 item is queued.
        builder.smallIcon = if (quiet) R.drawable.ic_notification else (if (alerting) R.drawable.ic_alert else R.drawable.ic_text)

        builder.lightColor = AppGlobals.appContext.resources.getColor(R.color.ic_orange_light)
        builder.lightOnMs = 2000
        builder.lightOffMs = 500
        builder.`when` = lastTime
        var lines: ArrayList<CharSequence>? = null
        // Builds one line per queued item, each resolving the contact name and privacy again;
        // lines stays null only if no item is iterated.
        synchronized(items) {
            for (item: NotificationItem in items) {
                if (lines == null) lines = ArrayList()
                val currentName: String? = contact
                    ?.let { it.getName() }
                lines!!.add(item.formatText(currentName, contact?.isPrivate() == true, contactResolver, handled))
            }
        }

        builder.contentLines = lines

        // Tapping the notification opens the conversation through the proxy activity
        val activateIntent = Intent("com.seldezo.activateNotification", null)
        activateIntent.setClassName(AppGlobals.appContext, ProxyActivity::class.java.name)
        activateIntent.putExtra("com.seldezo.name", this.username)
        activateIntent.putExtra("com.seldezo.channel", this.isChannel)
        activateIntent.putExtra("com.seldezo.accountId", this.accountId)
        activateIntent.putExtra("com.seldezo.connectChannel", this.connectChannel)
        // The history screen is requested only when the most recently added item was not handled.
        activateIntent.putExtra("com.seldezo.openHistoryScreen", !this.quiet)

        // Each PendingIntent gets a fresh request code from nextRequestCode, so it does not match
        // the intents of earlier posts. FLAG_IMMUTABLE is added from API 23. A RemoteException
        // leaves the intent null.
        var pendingIntent: PendingIntent? = null
        try {
            pendingIntent = PendingIntent.getActivity(
                context, AppServices.getProxy().nextRequestCode(), activateIntent,
                (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0) or PendingIntent.FLAG_ONE_SHOT
            )
        } catch (ex: RemoteException) {
        }

        builder.setContentIntent2(pendingIntent)

        // Swiping the notification away is reported to the icon receiver
        val id: String? = contact?.getId()
        // The contact id may be null when the contact does not resolve; it is passed on to the
        // swipe handler's event.
        val deleteIntent = Intent("com.seldezo.deleteNotification", null)
        deleteIntent.setClassName(AppGlobals.appContext, NotificationIconReceiver::class.java.name)
        deleteIntent.putExtra("com.seldezo.name", this.username)
        deleteIntent.putExtra("com.seldezo.channel", this.isChannel)
        deleteIntent.putExtra("com.seldezo.accountId", this.accountId)
        deleteIntent.putExtra("com.seldezo.id", id)

        var deleteIntendPending: PendingIntent? = null
        try {
            deleteIntendPending = PendingIntent.getBroadcast(
                context, AppServices.getProxy().nextRequestCode(), deleteIntent,
                PendingIntent.FLAG_ONE_SHOT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
            )
        } catch (ex: RemoteException) {
        }

        builder.setDeleteIntent2(deleteIntendPending)
        builder.title = finalName
        val client = AppState.getClient()
        val userState = client?.userState
        val account = userState?.get(this.accountId)
        // The summary is the account's display name passed through ImageUtils.emptyToNull, or null
        // when the account is unknown.
        builder.summary = account?.let { ImageUtils.emptyToNull(it.getDisplayName()) }
        builder.setImage(img)
        builder.show()
        img?.release()
    }

    companion object {
        @JvmStatic
        fun applyImage(notifier: BaseNotifier, image: FileNode?) {
            if (image != null) {
                notifier.postNotification(image)
            }
        }
    }
}
