/*
 * Shows a notification in the status bar through a LegacyNotification builder, created on first
 * show with an id from a shared counter. setVisible(true) registers with NotificationCenter,
 * rebuilds the content in update, then shows it; setVisible(false) unregisters, hides and releases
 * the broadcast registrations. update first disposes the previous registrations, then registers
 * fresh handlers for the tap, the system delete and each extra action.
 */
package app.dialogs

import app.core2.AppState
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.core.BroadcastHandler
import app.notification.AppNotification
import app.notification.LegacyNotification
import app.ui.AppGlobals
import com.seldezo.ui.ProxyActivity
import com.seldezo.ui.notifications.NotificationIconReceiver
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.lang.ref.SoftReference

class StatusBarNotification(manager: NotificationCenter, private val channelId: String) : BaseNotification() {
    companion object {
        /**
         * Shared across instances and incremented under channelLock, so the first notification
         * gets 32769.
         */
        private var notificationId = 32768

        private val channelLock = Any()
    }

    private val manager = SoftReference(manager)
    private var notificationBuilder: LegacyNotification? = null
    private var disposables: CompositeDisposable? = null

    override val isVisible: Boolean
        get() = visible

    private var visible = false

    /**
     * Builds a key per notification and kind; tap and cancel pass an empty extra, while each extra
     * action passes its own id, so two actions never share a key.
     */
    private fun buildActionKey(action: String, context: Context, notification: AppNotification, extra: String): String {
        return "${context.packageName}::${StatusBarNotification::class.java.name}::${notification.notificationId}::$action::$extra"
    }

    /**
     * A dismissible action goes through ProxyActivity's handler and anything else through
     * NotificationIconReceiver's proxy; the cancel handler always takes the latter.
     */
    private fun pickFilter(dismissible: Boolean): BroadcastHandler {
        return if (dismissible) ProxyActivity.broadcastHandler else NotificationIconReceiver.proxy
    }

    override fun update() {
        // Disposed before the visibility check, so the registrations from the previous build are
        // released even when the notification is hidden.
        disposables?.dispose()

        if (!visible) {
            return
        }

        val config = AppState.getConfig()
        val context = AppGlobals.appContext
        // Null until setVisible(true) creates it, so an update before the first show changes
        // nothing.
        val notificationBuilder = notificationBuilder ?: return

        notificationBuilder.setTitle(title)
        notificationBuilder.setText(subtitle)
        notificationBuilder.setContentLines(lines)
        notificationBuilder.enableInboxStyle()
        notificationBuilder.setAutoCancel2(true)
        notificationBuilder.setSmallIcon2(iconRes)
        notificationBuilder.setImage(icon)
        notificationBuilder.setColor2(ContextCompat.getColor(context, colorRes))

        val disposables = CompositeDisposable()
        val action = action
        if (action != null) {
            // Tap on the notification itself
            val filter = pickFilter(action.isDismissible)
            // register returns a pair: the first part becomes the pending intent, and the second
            // is a disposable kept until the next update or hide.
            val intent = filter.register(buildActionKey("action", context, notificationBuilder, "")) { _, _ ->
                if (action.isOngoing) {
                    setVisible(false)
                }
                action.tapAction()
            }
            notificationBuilder.setContentIntent2(filter.createPendingIntent(intent.first))
            disposables.add(intent.second)
        }
        // A delete intent is set only when an onDismiss listener exists.
        if (onDismiss != null) {
            // Notification removed by the user
            val filter = pickFilter(false)
            val intent = filter.register(buildActionKey("cancel", context, notificationBuilder, "")) { _, _ ->
                setVisible(false)
                onDismiss?.invoke(Notification2.Dismissal.VIA_SYSTEM)
            }
            notificationBuilder.setDeleteIntent2(filter.createPendingIntent(intent.first))
            disposables.add(intent.second)
        }
        val actions = ArrayList<NotificationCompat.Action>()
        for (a in this.actions) {
            val filter = pickFilter(a.isDismissible)
            val intent = filter.register(buildActionKey("other", context, notificationBuilder, a.id)) { _, _ ->
                if (a.isOngoing) {
                    setVisible(false)
                }
                a.tapAction()
            }
            actions += NotificationCompat.Action(
                null,
                a.text,
                filter.createPendingIntent(intent.first)
            )
            disposables.add(intent.second)
        }
        notificationBuilder.setActions(actions)
        this.disposables = disposables
    }

    override fun dismiss(dismissal: Notification2.Dismissal) {
        // Hides, then calls onDismiss for every dismissal kind, including VIA_SELDEZO from
        // NotificationCenter.refresh.
        setVisible(false)
        onDismiss?.invoke(dismissal)
    }

    private val stateLock = Object()
    /**
     * The flag is set first because update returns early while it is false.
     */
    override fun setVisible(visible: Boolean) {
        this.visible = visible
        if (visible) {
            manager.get()?.addNotification(this)
            // stateLock keeps two concurrent shows from creating two builders.
            synchronized(stateLock) {
                if (notificationBuilder == null) {
                    val config = AppState.getConfig()
                    val context = AppGlobals.appContext
                    val id = synchronized(channelLock) {
                        ++notificationId
                    }
                    notificationBuilder = AppNotification.create(context, id, channelId) as LegacyNotification
                }
            }
            update()
            notificationBuilder?.show()
        } else {
            manager.get()?.removeNotification(this)
            notificationBuilder?.hide()
            disposables?.dispose()
            disposables = null
        }
    }
}
