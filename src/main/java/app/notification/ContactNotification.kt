/*
 * Builds a custom status notification that shows the user's own presence and, while active, one
 * contact with its latest activity and a push-to-talk button. refresh() pulls everything from the
 * NotificationSource into private fields, and populateBuilder() turns only those stored fields
 * into a collapsed RemoteViews and, when a contact was picked, an expanded one. The avatar is a
 * reference-counted FileNode swapped through replaceAvatar. It is rendered by a TileIcons instance
 * that createNotification rebuilds whenever the profile dimension changes. While a contact is
 * shown, a RecentsUpdateTimer calls back into onRecentsUpdate, and onRelease frees the avatar,
 * timer, renderer and cached bitmaps.
 */
package app.notification

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.channel.AdhocChat
import app.channel.Channel2
import app.channel.ChatEntry
import app.channel.ChatUser
import app.history2.BaseItem
import app.chat.ChannelRef
import app.contacts.model.ContactNames
import app.core.ServerClock
import app.core2.ImageUtils
import app.icons.FileNode
import app.icons.IconTint
import app.icons.Icons
import app.icons.SharedDispatch
import app.ui.AppGlobals
import com.ibnux.banten.R
import com.seldezo.ui.ContactRowBinder
import com.seldezo.ui.ContactTileBinder
import com.seldezo.ui.RecentsUpdateTimer
import com.seldezo.ui.TileIcons
import com.seldezo.ui.UiUtils
import java.text.NumberFormat
import java.util.HashMap
import app.util2.StringUtils

/**
 * Extends NotificationHelper, whose inherited accentColor, iconResource, isActive and update are
 * driven from here, and receives RecentsUpdateTimer callbacks.
 */
class ContactNotification constructor(source: NotificationSource) : NotificationHelper(source), RecentsUpdateTimer.RecentsListener {

    private var titleText: String? = null
    private var descriptionText: String? = null
    /**
     * Fallback line shown under the title when descriptionText is null; holds the sign-in or
     * sign-out text or the formatted own status.
     */
    private var defaultDescription: String? = null
    /**
     * Drawable for the contact's activity line; 0 hides contactIcon in the expanded view.
     */
    private var contactIconRes: Int = 0
    private var contactText: String? = null
    /**
     * Set only when no outgoing message exists and the active incoming one comes from the shown
     * contact; selects the playing PTT drawables.
     */
    private var playing = false
    /**
     * Set when the outgoing message targets the shown contact; pttRecording then mirrors that
     * message's isPaused.
     */
    private var transmitting = false
    private var pttRecording = false
    private var contactName: String? = null
    private var contactStatusIcon: String? = null
    private var contactStatusColor: IconTint? = null
    private var pttEnabled = false
    /**
     * True only while signing in or out; keeps statusWheels visible when the status button is
     * hidden.
     */
    private var showWheels = false
    /**
     * Taken from source.hasStatusIcon; chooses between the status button layout and the wheels
     * layout.
     */
    private var showStatus = false
    private var statusIconName : String? = null
    private var statusColor : IconTint? = null
    /**
     * Contact picked by the last refresh; null means no expanded view and no presence timer.
     */
    internal var contact: ChannelRef? = null
    /**
     * Created for the first shown contact and cleared when there is none; its callback triggers
     * update().
     */
    private var presenceController: RecentsUpdateTimer? = null
    /**
     * Renders avatars at notification_profile_size; replaced in createNotification when that size
     * changes.
     */
    private var avatarLoader: TileIcons? = null
    /**
     * Entries are recycled and removed only in onRelease.
     */
    private val bitmapCache = HashMap<String, Bitmap>()
    /**
     * Holds one reference of its own, taken with addRef and given back with release.
     */
    private var avatarImage: FileNode? = null
    /**
     * Copied from source.isProfileVisible when a contact is picked; picks the avatar layout over
     * the plain status icon.
     */
    private var profileEnabled = false

    /**
     * Drops the held reference before taking a new one with addRef, so the caller keeps its own
     * reference and must release it, as refresh does right after.
     */
    internal fun replaceAvatar(bitmap: FileNode?) {
        avatarImage?.release()
        avatarImage = bitmap?.addRef()
    }

    /**
     * Fills the views shared by the collapsed and expanded layouts, so both show the same title,
     * description and status area.
     */
    private fun applyStatusViews(view: RemoteViews) {
        if (showStatus) {
            // With a status icon, the button, image and arrow show and the wheels are hidden.
            view.setViewVisibility(R.id.statusWheels, View.GONE)
            view.setOnClickPendingIntent(R.id.statusButton, source.getStatusIntent())
            view.setImageViewBitmap(R.id.statusImage, Icons.cache.getBitmap(statusIconName, statusColor, UiUtils.getDimensionPixelSize(R.dimen.notification_progress_size)))
            view.setImageViewResource(R.id.statusArrow, R.drawable.ic_contact_status_notif)
        } else {
            view.setViewVisibility(R.id.statusButton, View.INVISIBLE)
            view.setViewVisibility(R.id.statusArrow, View.GONE)
            view.setViewVisibility(R.id.statusImage, View.GONE)
            if (!showWheels) {
                view.setViewVisibility(R.id.statusWheels, View.GONE)
            }
        }
        view.setTextViewText(R.id.notificationTitle, if (titleText != null) titleText else "")
        // A non-null descriptionText, such as a pending-count line, overrides the default status
        // text.
        view.setTextViewText(R.id.notificationDescription, if (descriptionText != null) descriptionText else defaultDescription)
    }

    /**
     * Builds views from the fields last stored by refresh; each FileNode whose bitmap is shown is
     * added to images with its own addRef reference.
     */
    override fun populateBuilder(builder: NotificationCompat.Builder, images: MutableList<FileNode>) {
        super.populateBuilder(builder, images)
        val context = source.getContext()
        val collapsed = RemoteViews(context.packageName, R.layout.notification_view)
        applyStatusViews(collapsed)
        builder.setCustomContentView(collapsed)

        val contact = this.contact
        var expanded: RemoteViews? = null
        // Without a contact, the avatar is freed and a null big content view is set, leaving only
        // the collapsed layout.
        if (contact == null) {
            avatarImage?.release()
            avatarImage = null
        } else {
            expanded = RemoteViews(context.packageName, R.layout.notification_view_expanded)
            applyStatusViews(expanded)

            // Avatar
            if (profileEnabled) {
                // Only a BitmapDrawable in the node's metadata yields a picture; any other
                // drawable leaves profilePicture unset and adds nothing to images.
                var avatar: Bitmap? = null
                avatarImage?.let {
                    val icon = it.metadata?.get()
                    if (icon is BitmapDrawable) {
                        avatar = icon.bitmap
                    }
                    if (avatar != null) {
                        expanded.setImageViewBitmap(R.id.profilePicture, avatar)
                        images.add(it.addRef())
                    }
                }
                // Profile mode shows the picture group and hides the small status icon; the other
                // mode does the reverse.
                expanded.setViewVisibility(R.id.contactStatus, View.GONE)
            } else {
                val bitmapSize = UiUtils.getDimensionPixelSize(R.dimen.notification_status_size)
                val statusIcon = Icons.cache.getBitmap(contactStatusIcon, contactStatusColor, bitmapSize)
                if (statusIcon != null) {
                    expanded.setImageViewBitmap(R.id.contactStatus, statusIcon)
                }
                expanded.setViewVisibility(R.id.profileGroup, View.GONE)
            }

            // Status icon
            if (profileEnabled) {
                // The badge beside the avatar uses the tile binder's side-icon size rather than
                // notification_status_size.
                val statusBitmap = Icons.cache.getBitmap(contactStatusIcon, contactStatusColor, ContactTileBinder.getSideStatusIconSize())
                if (statusBitmap != null) {
                    expanded.setImageViewBitmap(R.id.profileStatus, statusBitmap)
                }
            } else {
                expanded.setViewVisibility(R.id.profileStatus, View.GONE)
            }

            // Name
            expanded.setTextViewText(R.id.contactName, if (contactName != null) contactName else "")

            // Status icon
            if (contactIconRes != 0) {
                expanded.setImageViewResource(R.id.contactIcon, contactIconRes)
            } else {
                expanded.setViewVisibility(R.id.contactIcon, View.GONE)
            }

            // Status line text
            if (contactText != null) {
                expanded.setTextViewText(R.id.contactText, contactText)
            } else {
                expanded.setViewVisibility(R.id.contactText, View.GONE)
            }

            // Icon for PTT button
            val actionIcon = if (transmitting) {
                if (pttRecording) {
                    0
                } else {
                    R.drawable.notification_ptt_button_recording_pressed
                }
            } else if (playing) {
                if (pttEnabled) {
                    R.drawable.notification_ptt_button_playing
                } else {
                    R.drawable.notification_ptt_button_playing_disabled
                }
            } else {
                if (pttEnabled) {
                    R.drawable.notification_ptt_button_idle
                } else {
                    R.drawable.notification_ptt_button_idle_disabled
                }
            }

            val hidePttButton = transmitting && pttRecording
            // When the contact's contact is synced, the whole pttFrame is hidden, and this check
            // wins over hidePttButton.
            val replacePttButton = this.contact?.contact?.let { it -> this.contact != null && it.isSynced() } ?: false
            if (replacePttButton) {
                expanded.setViewVisibility(R.id.pttFrame, View.GONE)
            } else if (hidePttButton) {
                expanded.setViewVisibility(R.id.pttButton, View.GONE)
            } else {
                // The connecting indicator is hidden whenever the real button is shown; setEnabled
                // mirrors canTalkTo, so a disabled button keeps its drawable but does not respond
                // to taps.
                expanded.setViewVisibility(R.id.pttConnecting, View.GONE)
                expanded.setInt(R.id.pttButton, "setBackgroundResource", actionIcon)
                expanded.setBoolean(R.id.pttButton, "setEnabled", pttEnabled)
                expanded.setOnClickPendingIntent(R.id.pttButton, source.getPttIntent(this.contact))
            }

            // PTT button icon
            expanded.setImageViewResource(R.id.pttImage, R.drawable.ic_microphone_notif)

            // Button
            expanded.setOnClickPendingIntent(R.id.openTalkScreenButton, source.getTalkScreenIntent(this.contact))
        }
        // A null value here means the notification has no expanded form.
        builder.setCustomBigContentView(expanded)
    }

    /**
     * Recomputes every displayed field from the source in a fixed order. First come the own-status
     * text and icons. Then, only when isActive and a contact with a raw channel exists, the
     * contact's name, avatar, activity line and PTT state are filled. Finally the presence timer
     * is created, retargeted or cleared.
     */
    override fun refresh() {
        val txt = source.getStrings()
        val currentStatus = source.getStatus()
        titleText = null
        descriptionText = null
        defaultDescription = null
        statusIconName = null
        statusColor = null
        var accentRes = R.color.status_offline_light
        var contactStatusIconRes = 0
        showWheels = false
        // Signing in or out skips the counts and status: descriptionText stays null, so the
        // sign-in or sign-out text shows with the wheels drawable as icon.
        if (source.isSigningIn()) {
            showWheels = true
            defaultDescription = txt?.lookupString("signing_in")
            contactStatusIconRes = R.drawable.wheels
        } else if (source.isSigningOut()) {
            showWheels = true
            defaultDescription = txt?.lookupString("signing_out")
            contactStatusIconRes = R.drawable.wheels
        } else {
            // The first positive count wins, in the order pending messages, contact requests,
            // channel invites, address book. Example: 0 messages and 3 requests give the
            // x_contact_requests string with %count% replaced by 3, formatted in the default
            // locale.
            val messages = source.getPendingMessageCount()
            if (messages > 0) {
                descriptionText = txt?.let { StringUtils.replaceAll(it.getString("x_messages_pending"), "%count%", NumberFormat.getInstance().format(messages)) }
            } else {
                val requests = source.getContactRequestCount()
                if (requests > 0) {
                    descriptionText = txt?.let { StringUtils.replaceAll(it.getString("x_contact_requests"), "%count%", NumberFormat.getInstance().format(requests)) }
                } else {
                    val invites = source.getChannelInviteCount()
                    if (invites > 0) {
                        descriptionText = txt?.let { StringUtils.replaceAll(it.getString("x_channel_invites"), "%count%", NumberFormat.getInstance().format(invites)) }
                    } else {
                        val addressBook = source.getAddressBookCount()
                        if (addressBook > 0) {
                            descriptionText = txt?.let { StringUtils.replaceAll(it.getString("x_address_book_contacts"), "%count%", NumberFormat.getInstance().format(addressBook)) }
                        }
                    }
                }
            }

            // Status codes 2 and 5 give solo or online depending on isPttEnabled, 3 and 4 give
            // busy, and anything else gives offline. For 2 through 5 the _flag drawable is chosen
            // when a count line was set above; for example, status 3 with 2 pending messages gives
            // ic_busy_flag.
            when (currentStatus) {
                2, 5 -> {
                    val message: Int
                    if (source.isPttEnabled()) {
                        message = if (descriptionText != null) R.drawable.ic_solo_flag else R.drawable.ic_solo
                        statusIconName = "ic_status_user_solo"
                        statusColor = SharedDispatch.dispatch(IconTint.TEAL, 3)
                        accentRes = R.color.status_solo_light
                    } else {
                        message = if (descriptionText != null) R.drawable.ic_online_flag else R.drawable.ic_online
                        statusIconName = "ic_status_user_online"
                        statusColor = SharedDispatch.dispatch(IconTint.GREEN, 3)
                        accentRes = R.color.status_available_light
                    }
                    contactStatusIconRes = message
                }
                3, 4 -> {
                    val message: Int
                    message = if (descriptionText != null) R.drawable.ic_busy_flag else R.drawable.ic_busy
                    statusIconName = "ic_status_user_busy"
                    statusColor = SharedDispatch.dispatch(IconTint.ORANGE, 3)
                    accentRes = R.color.status_busy_light

                    contactStatusIconRes = message
                }
                else -> {
                    statusIconName = "ic_status_user_offline"
                    statusColor = SharedDispatch.dispatch(IconTint.GREY, 3)
                    contactStatusIconRes = R.drawable.ic_offline
                    accentRes = R.color.status_offline_light
                }
            }
            var description: String? = null
            if (txt != null) {
                // Only code 2, not 5, with PTT enabled uses details_solo; every other case goes
                // through formatContactStatus with kind 0.
                if (currentStatus == 2 && source.isPttEnabled()) {
                    description = txt.getString("details_solo")
                } else {
                    description = txt.formatContactStatus(0, currentStatus, true, true, true, false, false)
                }
            }
            defaultDescription = description
        }
        // The title falls back to getDefaultName when getTitle is null.
        showStatus = source.hasStatusIcon()
        titleText = source.getTitle()
        titleText = titleText ?: source.getDefaultName()
        accentColor = source.getContext().resources.getColor(accentRes)
        iconResource = contactStatusIconRes
        // Per-contact state is cleared before the contact is looked up, so an inactive helper, or
        // one with no channel, shows no stale contact.
        playing = false
        transmitting = false
        pttRecording = false
        contactName = null
        contactStatusIcon = null
        pttEnabled = false
        contact = null
        if (isActive) {
            val session = source.getSession()
            val message = session?.outgoing
            val incoming = session?.activeIncoming
            // The outgoing message's contact is used when it is a ChatEntry; otherwise the
            // source's active contact is used.
            var channel = message?.contact?.let {
                if (it is ChatEntry) ChannelRef(it, null, null) else null
            } ?: source.getActiveContact()
            val raw = channel?.rawChannel
            // contact is set only when a raw channel exists; otherwise the expanded view is
            // skipped.
            if (raw != null) {
                contact = channel
                profileEnabled = source.isProfileVisible()
                if (profileEnabled) {
                    val image = avatarLoader?.let { tileIcons ->
                        var referenceSize = 0f
                        if (profileEnabled) {
                            // referenceSize scales the renderer's size by status icon width over
                            // tile width; for example, size 96, icon 24 and tile 96 give 24. It is
                            // 0 when either dimension is below 1, which avoids dividing by zero.
                            val profileTileWidth = UiUtils.getDimensionPixelSize(R.dimen.notification_profile_size)
                            val profileIconWidth = UiUtils.getDimension(R.dimen.notification_status_size)
                            if (profileTileWidth < 1 || profileIconWidth < 1) {
                                referenceSize = 0f
                            } else {
                                referenceSize = tileIcons.getSize() * profileIconWidth / profileTileWidth
                            }
                        }
                        tileIcons.render(raw, true, true, referenceSize, 0f)
                    }
                    // replaceAvatar takes its own reference, so the one returned by render is
                    // released right after; a null render result clears the avatar.
                    replaceAvatar(image)
                    image?.release()
                } else {
                    replaceAvatar(null)
                }

                // Name
                contactName = ContactTileBinder.getDisplayName(raw, null)

                // PTT
                pttEnabled = source.canTalkTo(raw)

                // Status
                val statusIconSpec = ContactTileBinder.createStatusIcon(raw, raw.getStatus(), 3)
                contactStatusIcon = statusIconSpec.name
                contactStatusColor = statusIconSpec.theme

                val recent = source.getCallManager()

                // Recent item
                val lastMessage = recent?.findLastMessage(raw)

                // Status text
                var statusIcon = BaseItem.ConnectionState.DISCONNECT
                // The session is read again here, separately from the snapshot taken above that
                // later sets the PTT flags.
                val currentMessage = source.getSession()
                val currentOutgoing = currentMessage?.outgoing
                val currentIncoming = currentMessage?.activeIncoming
                var text: String? = null
                var icon = 0
                val textSource = source.getStrings()
                // A live transfer with this contact sets text and icon first: outgoing shows
                // connecting while paused and sending otherwise. Incoming is checked only when
                // there is no outgoing message at all.
                if (currentOutgoing != null) {
                    if (currentOutgoing.contact?.sameAs(raw) == true) {
                        text = if (currentOutgoing.isPaused) {
                            textSource?.lookupString("status_channel_connecting")
                        } else {
                            textSource?.lookupString("msg_status_sending")
                        }

                        icon = R.drawable.ic_message_outgoing_notif
                    }
                } else if (currentIncoming != null && currentIncoming.message?.contact?.sameAs(raw) ?: false) {
                    text = textSource?.lookupString("history_receiving")
                    icon = R.drawable.ic_message_incoming_notif
                }
                // When a live transfer produced both an icon and non-empty text, they are kept;
                // otherwise the last message supplies them, or, failing that, the contact itself.
                if (icon != 0 && !ImageUtils.isEmpty(text)) {
                    // A live transfer takes precedence over the last message
                } else if (lastMessage != null) {
                    val isIncoming = lastMessage.isIncoming()
                    val messageType = lastMessage.getItemType()
                    val isMessageAvailable = lastMessage.isAvailable()
                    val messageStatus = lastMessage.getStatus()

                    // State icon
                    if (isIncoming || lastMessage.getType() != 0 || !ContactNames.namesEqual(lastMessage.getName(), source.getTitle())) {
                        // Determine for resource ID, which icon to use
                        when(messageType) {
                            // Types 2, 512 and 4096 share this rule: an unavailable message or
                            // status 5 gets no state icon. Status 1, or a read count of
                            // Int.MAX_VALUE, marks an error that is shown only for outgoing
                            // messages.
                            2, 512, 4096 -> if (!isMessageAvailable || messageStatus == 5) {
                            } else {
                                if (messageStatus == 1 || lastMessage.getReadCount() == Int.MAX_VALUE) {
                                    if (!isIncoming) {
                                        icon = R.drawable.ic_error_notif
                                    }
                                } else if (!isIncoming) {
                                    if (messageStatus == 0) {
                                        icon = R.drawable.ic_message_uploading_notif
                                    } else if (messageStatus == 2) {
                                        icon = R.drawable.ic_message_sent_notif
                                    }
                                }
                            }
                            // For type 1, incoming messages show downloading at status 6; outgoing
                            // ones show error, sent at status 2, or uploading at status 6.
                            1 -> if (!isMessageAvailable || messageStatus == 5) {
                            } else {
                                if (isIncoming) {
                                    if (messageStatus == 6) {
                                        icon = R.drawable.ic_message_downloading_notif
                                    }
                                } else {
                                    if (messageStatus == 1 || lastMessage.getReadCount() == Int.MAX_VALUE) {
                                        icon = R.drawable.ic_error_notif
                                    } else if (messageStatus == 2) {
                                        icon = R.drawable.ic_message_sent_notif
                                    } else if (messageStatus == 6) {
                                        icon = R.drawable.ic_message_uploading_notif
                                    }
                                }
                            }
                            8 -> if (!isMessageAvailable || messageStatus == 5) {
                            } else {
                                // Type 8 also weighs the transfer state. Any state other than 1
                                // shows downloading or uploading by direction. Outgoing at state 1
                                // shows sent at status 2, and uploaded unless the status is 3 or
                                // 4. The error icon shows for outgoing messages, and for incoming
                                // ones only when the transfer state is not 1.
                                val transferState = lastMessage.getTransferState()
                                if (messageStatus != 1 && lastMessage.getReadCount() != Int.MAX_VALUE) {
                                    if (isIncoming) {
                                        if (transferState != 1) {
                                            icon = R.drawable.ic_message_downloading_notif
                                        }
                                    } else if (transferState != 1) {
                                        icon = R.drawable.ic_message_uploading_notif
                                    } else if (messageStatus == 2) {
                                        icon = R.drawable.ic_message_sent_notif
                                    } else if (messageStatus != 3 && messageStatus != 4) {
                                        icon = R.drawable.ic_message_uploaded_notif
                                    }
                                } else if (!isIncoming || transferState != 1) {
                                    icon = R.drawable.ic_error_notif
                                }
                            }
                        }
                    }

                    // Any case left without a state icon gets the plain incoming or outgoing icon,
                    // so a last message always yields a non-zero icon.
                    if (icon == 0) {
                        icon = if (isIncoming) R.drawable.ic_message_incoming_notif else R.drawable.ic_message_outgoing_notif
                    }

                    // Text
                    text = when (messageType) {
                        2 -> {
                            lastMessage.getText()?.let { it ->
                                if (ImageUtils.isEmpty(it)) {
                                    textSource?.lookupString("default_call_alert_text")
                                } else {
                                    it
                                }
                            } ?:textSource?.lookupString("default_call_alert_text")
                        }
                        512 -> {
                            lastMessage.getText()?.let { it ->
                                if (ImageUtils.isEmpty(it)) {
                                    textSource?.lookupString("send_location_default")
                                } else {
                                    it
                                }
                            } ?: textSource?.lookupString("send_location_default")
                        }
                        4096 -> lastMessage.getText()
                        8192 -> {
                            if (isIncoming) {
                                val action = if (lastMessage.isEmergencyStart())
                                    "notification_emergency_initiated"
                                else if (lastMessage.getEmergencyEndReason() === statusIcon)
                                    "notification_emergency_user_disconnected"
                                else
                                    "notification_emergency_ended"
                                val author = lastMessage.getAuthor()
                                val authorName = if (author != null) AppGlobals.displayNames.formatChannelUser(author, true) else null
                                // %user% is replaced by the author's display name, or by an empty
                                // string when there is no author.
                                textSource?.lookupString(action)?.replace("%user%", authorName ?: "", false)
                            } else {
                                val action = if (lastMessage.isEmergencyStart())
                                    "notification_emergency_initiated_by_you"
                                else if (lastMessage.getEmergencyEndReason() === statusIcon)
                                    "notification_emergency_you_disconnected"
                                else
                                    "notification_emergency_ended_by_you"
                                textSource?.lookupString(action)
                            }
                        }
                        else -> {
                            UiUtils.formatTimeDifference(lastMessage.getTime(), ServerClock.getDeviceTime())
                        }
                    }
                } else {
                    // With no last message, the line describes the contact itself. A ChatUser gets
                    // its contact-list subtitle. A channel gets, in order of checks, the invite
                    // time for ad hoc chats, the online count at status 2, then password, phone
                    // verification or formatted status text.
                    if (raw is ChatUser) {
                        val status: Int = raw.getStatus()
                        text = ContactTileBinder.getContactSubtitle(raw, false, false, status, ContactRowBinder.ListMode.CONTACT_LIST)
                    } else if (raw is Channel2) {
                        val status: Int = raw.getStatus()
                        if (raw is AdhocChat) {
                            // The outgoing icon is used when the inviter's name equals the source
                            // title, the incoming icon otherwise.
                            icon = if (ContactNames.namesEqual(raw.getInvitedBy(), source.getTitle())) R.drawable.ic_message_outgoing_notif else R.drawable.ic_message_incoming_notif

                            text = UiUtils.formatTimeDifference(raw.getInvitedOn(), ServerClock.getDeviceTime())
                        } else if (status == 2) {
                            val channelType = raw.kind
                            text = NumberFormat.getInstance().format(raw.getOnlineCount())
                            // Kinds 3 and 4 append the subscriber count when it is above 0; for
                            // example, 5 online of 120 gives 5/120 in an English locale.
                            if ((channelType == 3 || channelType == 4) && raw.getSubscriberCount() > 0) {
                                text = (text ?: "") + "/" + NumberFormat.getInstance().format(raw.getSubscriberCount())
                            }
                        } else if (raw.isPrivileged()) {
                            text = textSource?.lookupString("status_invalid_password")
                        } else if (raw.getVerificationState() != 0) {
                            text = textSource?.lookupString("status_verified_phone_required")
                        } else {
                            text = textSource?.formatContactStatus(raw.kind, status, true, true, true, false, false)
                        }
                    }
                }
                this.contactIconRes = icon
                this.contactText = text

                // Uses the session snapshot taken at the start of the active branch: an outgoing
                // message to this contact sets transmitting, and playing is considered only when
                // nothing is outgoing.
                if (message != null) {
                    val currentMessageContact = message.contact
                    if (currentMessageContact != null && currentMessageContact.sameAs(raw)) {
                        transmitting = true
                        pttRecording = message.isPaused
                    }
                } else if (incoming != null) {
                    if (incoming.message?.contact?.sameAs(raw) ?: false) {
                        playing = true
                    }
                }
            }
        }
        // The timer lives only while a contact is shown: it is created once, then pointed on every
        // refresh at the contact's last message, or at its raw channel when there is none.
        val currentContact = contact
        if (currentContact == null) {
            presenceController?.clear()
            presenceController = null
        } else {
            val lastMessage = source.getCallManager()?.findLastMessage(currentContact.rawChannel)
            if (presenceController == null) {
                presenceController = RecentsUpdateTimer().apply {
                    setCallback(this@ContactNotification)
                }
            }
            presenceController?.setChannelSource(lastMessage ?: currentContact.rawChannel)
        }
    }

    /**
     * Resets the avatar renderer when the notification stops; the renderer object itself is kept.
     */
    override fun onStop() {
        super.onStop()
        avatarLoader?.reset()
    }

    /**
     * Frees the avatar reference, timer and renderer, then recycles each cached bitmap not yet
     * recycled, ignoring any error, before emptying the cache.
     */
    override fun onRelease() {
        super.onRelease()
        replaceAvatar(null)
        presenceController?.clear()
        presenceController = null
        avatarLoader?.release()
        avatarLoader = null
        for (entry in bitmapCache) {
            val bitmap = entry.value
            if (!bitmap.isRecycled) {
                try {
                    bitmap.recycle()
                } catch (e: Throwable) {
                }
            }
        }
        bitmapCache.clear()
    }

    /**
     * On the first call, the missing renderer counts as size 0, so one is created for any positive
     * profile size; later calls replace it only when the dimension differs.
     */
    override fun createNotification(): Notification? {
        val profileSize = UiUtils.getDimensionPixelSize(R.dimen.notification_profile_size)
        val avatarLoader = this.avatarLoader
        if ((avatarLoader?.getSize() ?: 0) != profileSize) {
            // Profile size has changed
            avatarLoader?.release()
            this.avatarLoader = TileIcons().apply {
                register(ImageHandler(this@ContactNotification), profileSize)
            }
        }
        return super.createNotification()
    }

    /**
     * Timer callback that rebuilds the notification through update, so the activity line is
     * recomputed.
     */
    override fun onRecentsUpdate() {
        update()
    }
}
