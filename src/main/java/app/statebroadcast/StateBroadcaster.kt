/*
 * Publishes app, audio, accessory, contact, message and permission state to one external package
 * as sticky broadcasts. Each action name is prefixed with this app's package name. setPackageName
 * registers the receiving package and clearPackageName removes it; while none is set,
 * sendStickyIntent drops every intent it is given. Each broadcast method reads live state from
 * AppState, AppServices or AppGlobals, fills in extras and ends in sendStickyIntent.
 * putContactExtras is shared by the contact-selected and message-state broadcasts. Registering or
 * clearing a package posts a StateChange to the client session, if one exists, so listeners can
 * react.
 */
package app.statebroadcast

import android.content.Intent
import app.media.MediaSink
import app.channel.ChatUser
import app.channel.Channel2
import app.chat.AppServices
import app.chat.ContactBase
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.core2.AppState
import app.core2.DeviceInfo2
import app.events.StateChange
import app.ui.AppGlobals
import com.seldezo.ui.ContactTileBinder

object StateBroadcaster {
    /**
     * The sole receiving package. When it is null or empty, nothing is sent.
     */
    private var packageName: String? = null

    /**
     * A null contact gets only an empty CONTACT_NAME and returns early, so CONTACT_TYPE is absent.
     * Contacts that are neither ChatUser nor Channel2 get just the common fields plus the type.
     */
    @JvmStatic
    fun putContactExtras(intent: Intent, contact: Contact?, subchannel: String?, user: ChannelUser?, author: ChannelUser?) {
        if (contact == null) {
            intent.putExtra("CONTACT_NAME", "")
            return
        }

        // A sorted contact is treated as kind 2. That replaced kind drives both CONTACT_TYPE and
        // the channel branch below. For example, a sorted Channel2 whose own kind is 1 gets no
        // user count or user extras.
        val kind = if (contact.isSorted()) 2 else contact.kind
        val status = contact.getStatus()
        intent.putExtra("CONTACT_NAME", contact.getName())
        intent.putExtra("CONTACT_FULL_NAME", contact.alias)
        intent.putExtra("CONTACT_DISPLAY_NAME", ContactTileBinder.getDisplayNameOrEmpty(contact))
        intent.putExtra("CONTACT_STATUS", status)
        intent.putExtra("CONTACT_MUTED", if (contact.isBlockedByMe()) 1 else 0)
        if (contact is ChatUser) {
            intent.putExtra("CONTACT_TITLE", contact.getJobTitle())
            intent.putExtra("CONTACT_STATUS_MESSAGE", contact.getPendingNote())
        } else if (contact is Channel2) {
            when (kind) {
                // Kind 1 adds the online count, the subchannel only when it is non-empty, and
                // details about the given user.
                1 -> {
                    intent.putExtra("CHANNEL_USERS_COUNT", contact.getOnlineCount())
                    if (subchannel != null && subchannel.isNotEmpty()) {
                        intent.putExtra("CHANNEL_SUNCHANNEL", subchannel)
                    }
                    if (user != null) {
                        intent.putExtra("CHANNEL_USER_NAME", user.getName())
                        // The display name defaults to the user's avatar. It is replaced by the
                        // key of the matching conversation channel only when the session,
                        // conversation and channel all exist, and FULL_NAME is written only in
                        // that case.
                        var alias = user.avatar
                        val session = AppState.getClient()
                        if (session != null) {
                            val con = session.getConversation()
                            if (con != null) {
                                val c = con.getChannel(user.getName())
                                if (c != null) {
                                    intent.putExtra("CHANNEL_USER_FULL_NAME", c.alias)
                                    alias = c.getKey()
                                }
                            }
                        }

                        intent.putExtra("CHANNEL_USER_DISPLAY_NAME", alias)
                        // Roles are left out when the bits are zero, so receivers should read a
                        // missing extra as zero.
                        val bits = user.roleBits
                        if (bits != 0) {
                            intent.putExtra("CHANNEL_USER_ROLES", bits)
                        }
                    }
                }
                // Kinds 3 and 4 add online and subscriber counts; any other kind adds no counts.
                3, 4 -> {
                    intent.putExtra("CHANNEL_USERS_COUNT", contact.getOnlineCount())
                    intent.putExtra("CHANNEL_USERS_TOTAL", contact.getSubscriberCount())
                }
            }

            // This author block runs for every Channel2 whatever its kind. Among the callers here,
            // only the incoming path of broadcastMessageState passes an author.
            if (author != null) {
                intent.putExtra("CHANNEL_AUTHOR_NAME", author.getName())
                var alias = author.avatar
                val session = AppState.getClient()
                if (session != null) {
                    val con = session.getConversation()
                    if (con != null) {
                        val c = con.getChannel(author.getName())
                        if (c != null) {
                            intent.putExtra("CHANNEL_AUTHOR_FULL_NAME", c.alias)
                            intent.putExtra("CHANNEL_AUTHOR_STATUS", c.getStatus())
                            // Null when the resolved channel is not a ChatUser.
                            intent.putExtra("CHANNEL_AUTHOR_STATUS_MESSAGE", (c as? ChatUser)?.getPendingNote())
                            alias = c.getKey()
                        }
                    }
                }

                intent.putExtra("CHANNEL_AUTHOR_DISPLAY_NAME", alias)
                // Crosslink extras need a profile, and the author name is added only when the
                // title is non-empty.
                val profile = author.profile
                if (profile != null) {
                    intent.putExtra("CHANNEL_CROSSLINK", profile.id)
                    intent.putExtra("CHANNEL_CROSSLINK_DISPLAY_NAME", profile.avatar)
                    val name = author.title
                    if (!name.isNullOrEmpty()) {
                        intent.putExtra("CHANNEL_CROSSLINK_AUTHOR_NAME", name)
                    }
                }
            }

            intent.putExtra("CHANNEL_NO_DISCONNECT", if ((contact.isFlag1())) 1 else 0)
        }

        // Written last, after any branch, for every non-null contact.
        intent.putExtra("CONTACT_TYPE", kind)
    }

    /**
     * With package p and suffix APP_STATE, this yields p.APP_STATE.
     */
    private fun actionName(suffix: String): String {
        return AppGlobals.appContext.packageName + "." + suffix
    }

    /**
     * Without a client session the intent carries no extras but is still sent, so the sticky state
     * is overwritten with an empty one.
     */
    @JvmStatic
    fun broadcastAppState() {
        val intent = Intent(actionName("APP_STATE"))
        val session = AppState.getClient()
        if (session != null) {
            val cust = AppGlobals.customizations
            val net = cust.currentConfig
            intent.putExtra("STATE_CUSTOM_BUILD", false)
            intent.putExtra("STATE_SIGNED_IN", session.isSignedIn())
            intent.putExtra("STATE_SIGNING_IN", session.isConnecting())
            intent.putExtra("STATE_SIGNING_OUT", session.isChatStateReady())
            // The reconnect timer and show-contacts extras appear only when the current config is
            // active. The timer additionally requires an ongoing reconnect.
            if (net.isActive) {
                if (session.isReconnecting()) {
                    intent.putExtra("STATE_RECONNECT_TIMER", session.getReconnectTimer())
                }

                intent.putExtra("STATE_SHOW_CONTACTS", session.isAlwaysShowContacts())
            }

            // A status of 3 sets STATE_BUSY and forces STATE_SOLO to false. Any other status lets
            // SOLO follow isPremium.
            val status = session.status2()
            intent.putExtra("STATE_BUSY", status == 3)
            intent.putExtra("STATE_SOLO", status != 3 && (session.isPremium()))
            intent.putExtra("STATE_STATUS_MESSAGE", session.getDisplayName())
            val chatTitle = session.getChatTitle()
            // A non-null chat title gives CONFIGURING true, an empty NETWORK and the title as the
            // URL. Otherwise NETWORK is the current user's host and the URL is the config path.
            intent.putExtra("STATE_CONFIGURING", chatTitle != null)
            intent.putExtra("STATE_NETWORK", if (chatTitle != null) "" else session.getCurrentUser().getHost())
            intent.putExtra("STATE_NETWORK_URL", chatTitle ?: net.path)
            intent.putExtra("STATE_USERNAME", session.getAccountId())
            intent.putExtra("STATE_CANCELLING_SIGNIN", session.isSigningIn())
            intent.putExtra("STATE_LOCKED", session.isMasterAppSet())
            val cfg = AppState.getConfig()
            intent.putExtra("STATE_AUTO_RUN", cfg.getBoolean("autostart"))
            intent.putExtra("STATE_AUTO_CHANNELS", cfg.getBoolean("autoConnectChannels"))
            // Negative codes map to 0. Listed codes map to fixed values, often several to one: 13
            // gives 9, 18 or 19 give 12, and 0, 7, 8 or 16 give 6. Any other non-negative code
            // gives 1.
            val err = session.lastError()
            val le = if ((err >= 0)) when (err) {
                1, 2, 50 -> 2
                13 -> 9
                20 -> 3
                21 -> 4
                17 -> 10
                34 -> 11
                39 -> 14
                42 -> 15
                35 -> 5
                33 -> 13
                12 -> 8
                18, 19 -> 12
                9, 10, 11 -> 7
                0 -> 6
                7, 8, 16 -> 6
                else -> 1
            } else 0
            intent.putExtra("STATE_LAST_ERROR", le)
            intent.putExtra("EID", session.getStoredUserName())
            intent.putExtra("STATE_LAST_MESSAGE_REPLAY_AVAILABLE", session.getGroupManager().hasOutgoingTarget())
        }

        sendStickyIntent(intent)
    }

    /**
     * The route picks the mode. A missing sink falls to else and reports "SP", and a wearable
     * route appends the selected index, so index 2 gives "WA2".
     */
    @JvmStatic
    fun broadcastAudioState() {
        val intent = Intent(actionName("AUDIO_STATE"))
        val sink = AppServices.getMediaSink()
        val mode = when (sink?.getAudioRoute()) {
            MediaSink.Route.BLUETOOTH -> "BT"
            MediaSink.Route.EARPIECE -> "EP"
            MediaSink.Route.WEARABLE -> "WA" + sink.getSelectedIndex()
            else -> "SP"
        }

        // SP is always true. BT and CHANGING are false and WA is 0 when there is no sink.
        intent.putExtra("SP", true)
        intent.putExtra("EP", DeviceInfo2.hasTelephony())
        intent.putExtra("BT", sink != null && (sink.isBluetoothConnected()))
        intent.putExtra("WA", sink?.getDeviceCount() ?: 0)
        intent.putExtra("MODE", mode)
        intent.putExtra("CHANGING", sink != null && (sink.isChanging()))
        sendStickyIntent(intent)
    }

    /**
     * BLUETOOTH maps to 0 and any other transport to 1. DISCONNECTED maps to 0, CONNECTING to 1
     * and any other state to 2. A null contact name becomes an empty string in both the name and
     * the description.
     */
    @JvmStatic
    fun broadcastAccessoryState(type: TransportType, state: ConnectionState, contact: ContactBase) {
        val lang = AppState.getLanguageManager()
        val intent = Intent(actionName("BT_ACCESSORY_STATE"))
        val name = contact.name ?: ""
        val description = lang.formatPresence(state, contact.name ?: "")
        val typeInt = when (type) {
            TransportType.BLUETOOTH -> 0
            else -> 1
        }

        val stateInt = when (state) {
            ConnectionState.DISCONNECTED -> 0
            ConnectionState.CONNECTING -> 1
            else -> 2
        }

        intent.putExtra("TYPE", typeInt)
        intent.putExtra("STATE", stateInt)
        intent.putExtra("NAME", name)
        intent.putExtra("DESCRIPTION", description)
        sendStickyIntent(intent)
    }

    /**
     * Reports the currently selected channel from the lazy contacts. The author is always null, so
     * no author extras are written.
     */
    @JvmStatic
    fun broadcastContactSelected() {
        val contact = AppState.getLazyContacts().channel
        val intent = Intent(actionName("CONTACT_SELECTED"))
        putContactExtras(intent, contact.getContact(), contact.getSubchannel(), contact.getChannelUser(), null)
        sendStickyIntent(intent)
    }

    /**
     * An outgoing message takes precedence over an incoming one, and only the incoming path
     * supplies an author. With no session or group manager, a bare intent is sent.
     */
    @JvmStatic
    fun broadcastMessageState() {
        val intent = Intent(actionName("MESSAGE_STATE"))
        val session = AppState.getClient()
        if (session != null) {
            val mgr = session.getGroupManager()
            if (mgr != null) {
                val out = mgr.getOutgoing()
                val incoming = mgr.getActiveIncoming()
                intent.putExtra("STATE_LAST_MESSAGE_REPLAY_AVAILABLE", mgr.hasOutgoingTarget())
                if (out != null) {
                    intent.putExtra("MESSAGE_OUT", true)
                    intent.putExtra("MESSAGE_IN", false)
                    intent.putExtra("MESSAGE_CONNECTING", out.isPaused())
                    putContactExtras(intent, out.getContact(), out.getSubchannel(), out.getUser(), null)
                } else if (incoming != null) {
                    intent.putExtra("MESSAGE_OUT", false)
                    intent.putExtra("MESSAGE_IN", true)
                    putContactExtras(intent, incoming.getContact(), incoming.getSubchannel(), incoming.getUser(), incoming.getAuthor())
                } else {
                    intent.putExtra("MESSAGE_OUT", false)
                    intent.putExtra("MESSAGE_IN", false)
                }
            }
        }

        sendStickyIntent(intent)
    }

    /**
     * An error of 0 throws a NullPointerException before anything is sent. Otherwise the value
     * goes out reduced by one, so 5 is broadcast as 4.
     */
    @JvmStatic
    fun broadcastPermissionError(error: Int) {
        val intent = Intent(actionName("PERMISSION_ERRORS"))
        if (error == 0) {
            throw NullPointerException()
        }

        intent.putExtra("LATEST_PERMISSION_ERROR", error - 1)
        sendStickyIntent(intent)
    }

    /**
     * Replaces any earlier target, then posts a StateChange so listeners can rebroadcast to the
     * new package.
     */
    @JvmStatic
    fun setPackageName(packageName: String) {
        StateBroadcaster.packageName = packageName
        val session = AppState.getClient()
        session?.postEvent(StateChange(null))
    }

    /**
     * Sets the target package on the intent so only that package receives it. Any exception from
     * the send is discarded, so callers never see a failure.
     */
    private fun sendStickyIntent(intent: Intent) {
        val target = packageName
        if (target.isNullOrEmpty()) {
            return
        }

        intent.setPackage(target)
        try {
            val context = AppGlobals.appContext
            context.sendStickyBroadcast(intent)
        } catch (ex: Throwable) {
        }
    }

    /**
     * Clears only when the name matches the current target; a request naming another package is
     * ignored.
     */
    @JvmStatic
    fun clearPackageName(packageName: String) {
        if (packageName == StateBroadcaster.packageName) {
            StateBroadcaster.packageName = null
            val session = AppState.getClient()
            session?.postEvent(StateChange(null))
        }
    }

    /**
     * Uses the same null-or-empty test as sendStickyIntent, so it is true exactly when broadcasts
     * would be sent.
     */
    @JvmStatic
    fun hasPackageName(): Boolean {
        return !packageName.isNullOrEmpty()
    }
}
