/*
 * Keeps one notification per sequential call channel, with one line for each ringing call, and
 * hides it once no call in that channel rings. onChannelUpdated builds the notification on first
 * need through createNotification. createNotification also registers this listener with the avatar
 * renderer and stores that renderer in a second map. Both maps are keyed by channel id. The
 * notification map also serves as the lock for every update, and the renderer map is locked inside
 * it. onCleared hides every notification and releases every stored renderer.
 */
package app.notifications

import app.avatar.AvatarRenderer
import app.avatar.ContactUpdateListener
import app.calls.CallChannel
import app.calls.CallContext
import app.calls.CallStatus
import app.contacts.model.Contact
import app.dialogs.Notification2
import app.dialogs.NotificationAction
import app.dialogs.NotificationFactory
import app.icons.FileNode
import app.message.ChatMessage
import app.message.HistoryItem
import app.message.LocationMessage
import app.message.MediaMessage
import app.navigation.Destination
import com.ibnux.banten.R
import com.seldezo.ui.AdapterUtils

class SequentialCallNotifier (
    private val environment: CallContext,
    private val internalNotifs: NotificationFactory
) : ChannelListener, ContactUpdateListener {

    /**
     * Notifications currently shown, keyed by channel id; also the monitor that serializes
     * updates, clears and icon changes.
     */
    private val notifs = HashMap<String, Notification2>()
    /**
     * Renderer used for each channel's icon, keyed like notifs. The value is null when authSession
     * was null at creation.
     */
    private val profileImageHelpers = HashMap<String, AvatarRenderer?>()

    override fun onChannelUpdated(channel: CallChannel) {
        val callStore = channel.callStore
        if (callStore == null || !callStore.sequential) {
            return
        }

        synchronized (this.notifs) {
            var notification = this.notifs.get(channel.getId())
            // Only calls with status RINGING count, so a channel whose calls are all answered or
            // ended is treated as empty.
            val sequentialCallsInProgress = channel.callStore?.filter { it.status == CallStatus.RINGING }
            // With no calls in progress, the notification is hidden and its renderer released. The
            // map entry is removed as well.
            if (sequentialCallsInProgress.isNullOrEmpty()) {
                if (notification != null) {
                    notification.setVisible(false)
                    this.notifs.remove(channel.getId())
                    synchronized(this.profileImageHelpers) {
                        this.profileImageHelpers.remove(channel.getId())?.release()
                    }
                }
                return
            }

            if (notification == null) {
                notification = this.createNotification(channel)
                // createNotification returns null while the app is in front, so nothing is shown.
                if (notification == null) {
                    return
                }
            }

            // The formatted name may be null, so the action title falls back to an empty string.
            val channelName = this.environment.userStore.formatContactName(channel)
            // The action is rebuilt on every update, so its title follows the latest channel name;
            // tapping it navigates to that channel's Talk destination.
            notification.action = (
                NotificationAction(
                    "primary",
                    channelName ?: "",
                    null,
                    false,
                    true,
                    true
                ) {
                    this.environment.settings.navigate(
                        Destination.Talk(channel.getId())
                    )
                }
            )

            val lines = mutableListOf<String>()
            for (sequentialCall in sequentialCallsInProgress) {
                // Only the first message of each call describes it, and the call's user stands in
                // when there is no message or author name.
                val message = sequentialCall.messages.firstOrNull()
                val name = environment.eventBus.getString("dispatch_notification_call_info").replace(
                    "%name%",
                    message?.authorName ?: sequentialCall.user
                )
                // A text history item shows its own text, while media, chat and location messages
                // show a localized label. A null or other message adds nothing after the name.
                val info = when (message) {
                    is HistoryItem -> message.text
                    is MediaMessage -> environment.eventBus.getString("notification_image_message")
                    is ChatMessage -> environment.eventBus.getString("notification_audio_message")
                    is LocationMessage -> environment.eventBus.getString("notification_location_message")
                    else -> ""
                }
                // Two ringing calls give two lines, in the order the call store lists them.
                lines.add(name + info)
            }

            notification.lines = lines
            notification.setVisible(true)

            this.notifs.put(channel.getId(), notification)
        }
    }

    /**
     * Each lock is taken on its own here, and notifications are hidden before any renderer is
     * released.
     */
    override fun onCleared() {
        synchronized (this.notifs) {
            for (notification in this.notifs.values) {
                notification.setVisible(false)
            }
            this.notifs.clear()
        }

        synchronized (this.profileImageHelpers) {
            for (imageHelper in this.profileImageHelpers.values) {
                imageHelper?.release()
            }
            this.profileImageHelpers.clear()
        }
    }

    override fun onContactUpdate(
        image: FileNode,
        contact: Contact
    ) {
        synchronized (this.notifs) {
            // Matches only when the contact id equals a channel id key; otherwise nothing changes.
            this.notifs.get(contact.getId())?.icon = image
        }
    }

    private fun createNotification(channel: CallChannel): Notification2? {
        // While the audio device is active, nothing is created or registered, so a later update
        // tries again.
        val silent = this.environment.audioDevice.isActive()
        if (silent) {
            return null
        }

        val notification: Notification2 = this.internalNotifs.createWithSound(true)
        val imageHelper = this.environment.authSession
        imageHelper?.register(
            this,
            AdapterUtils.getResDimension(R.dimen.grid27)
        )
        // Without an auth session, the icon stays null and only iconRes is set.
        notification.icon = (imageHelper?.render(channel, this.environment.isConnected, true, 0.0f, 0.0f))
        notification.iconRes = R.drawable.ic_text

        synchronized (this.profileImageHelpers) {
            this.profileImageHelpers.put(channel.getId(), imageHelper)
        }

        return notification
    }
}
