/*
 * Builds the intents that notifications fire and carries out their action when one comes back. The
 * two builders write a ChannelRef into extras with putTargetExtras and address the intent to
 * either ProxyActivity or NotificationIconReceiver. handleNotificationIntent dispatches on the
 * action string. For the talk-screen and toggle-message actions it rebuilds the ChannelRef with
 * parseTargetExtras against the current client. The extra keys written and read must stay in step,
 * and the rebuild needs AppState to have a client that can find the named contact or channel.
 */
@file:JvmName("NotificationActions")

package app.notification

import android.content.Context
import android.content.Intent
import analytics.AuthEvent
import app.buttons.ButtonOrigin
import app.channel.Channel2
import app.contacts.model.ChannelUser
import app.channel.ChatEntry
import app.chat.AppServices
import app.chat.ChannelRef
import app.chat.SessionManager
import app.core2.AppState
import app.ui.AppGlobals
import app.ui.ScreenId
import com.seldezo.ui.ProxyActivity
import com.seldezo.ui.notifications.NotificationIconReceiver

/**
 * Extras are written only when both the target and its contact are non-null; otherwise the intent
 * carries no target. The "com.seldezo.channel" flag tells parseTargetExtras which lookup to use.
 */
private fun Intent.putTargetExtras(target: ChannelRef?): Intent {
    if (target != null) {
        val contact = target.contact
        if (contact != null) {
            putExtra("com.seldezo.name", contact.getName())
            // Only a boolean is stored, not the entry itself, so the receiving side must look the
            // entry up again by name.
            putExtra("com.seldezo.channel", contact is Channel2)
            putExtra("com.seldezo.subchannel", target.subchannel)
            // With no channel user a null string is stored, and parseTargetExtras passes that
            // value on to createUserWithRoles.
            putExtra("com.seldezo.channelUser", target.channelUser?.getName())
            putExtra("com.seldezo.channelUserRoles", target.priority)
        }
    }
    return this
}

/**
 * Reverses putTargetExtras using the live client. It returns null when there is no client or the
 * stored name does not resolve, so a notification can point at an entry that is no longer found.
 */
private fun Intent.parseTargetExtras(): ChannelRef? {
    val client = AppState.getClient() ?: return null
    val name = getStringExtra("com.seldezo.name")
    // Defaults to false when the extra is absent, so intents without target extras use the contact
    // lookup with whatever name was read, possibly null.
    val channel = getBooleanExtra("com.seldezo.channel", false)
    val contact: ChatEntry? = if (channel) {
        client.conversation.findChannel(name)
    } else {
        client.conversation.getContactByNameAndType(name, 0)
    }
    if (contact == null) {
        return null
    }

    // Roles default to 0 when the extra is missing, and a channel user is built even when no user
    // name was stored.
    val settings = ChannelUser.FACTORY.createUserWithRoles(
        getStringExtra("com.seldezo.channelUser"),
        null,
        getIntExtra("com.seldezo.channelUserRoles", 0))

    return ChannelRef(
        contact,
        getStringExtra("com.seldezo.subchannel"),
        settings)
}

/**
 * Builds an explicit intent for ProxyActivity. When handled, an unresolved or missing target skips
 * contact selection, but the launch intent is still started.
 */
fun openTalkScreenIntent(target: ChannelRef?): Intent {
    val intent = Intent("com.seldezo.openTalkScreen", null)
    intent.setClassName(AppGlobals.appContext, ProxyActivity::class.java.name)
    intent.putTargetExtras(target)
    return intent
}

/**
 * Carries the same target extras as openTalkScreenIntent, but is addressed to the
 * NotificationIconReceiver class.
 */
fun toggleMessageIntent(target: ChannelRef?): Intent {
    val intent = Intent("com.seldezo.toggleMessage", null)
    intent.setClassName(
        AppGlobals.appContext,
        NotificationIconReceiver::class.java.name)
    intent.putTargetExtras(target)
    return intent
}

/**
 * Handles requests via notifications.
 * @return `true` if the intent's action is one of the known actions.
 */
fun handleNotificationIntent(context: Context, intent: Intent): Boolean {
    // Returns false only for unknown actions. Each known action returns true, even when there is
    // no client and nothing is done.
    val action = intent.getAction()
    if (action == "com.seldezo.openApp") {
        context.startActivity(AppState.createLaunchIntent())
    } else if (action == "com.seldezo.openTalkScreen") {
        val client: SessionManager? = AppState.getClient()
        // Contact selection and launch happen only when the client is logged in or always shows
        // contacts; otherwise the intent is dropped without any effect.
        if ((client != null) && (client.isLoggedIn() || client.isAlwaysShowContacts())) {
            val target = intent.parseTargetExtras()
            if (target != null) {
                client.selectContact(
                    target.contact,
                    target.subchannel,
                    target.channelUser,
                    ScreenId.PushNotification
                )
            }

            // The launch intent is started even when the target did not resolve, so the app still
            // opens.
            val newIntent = AppState.createLaunchIntent()
            // ORs one extra flag bit into the flags createLaunchIntent already set, instead of
            // replacing them.
            newIntent.setFlags(
                newIntent.getFlags() or 67108864
            )
            context.startActivity(newIntent)
        }
    } else if (action == "com.seldezo.toggleStatus") {
        val client: SessionManager? = AppState.getClient()
        if (client != null) {
            var status = 0
            // A paused client, or one that is neither running nor logged in, is treated as status
            // 0 whatever status2 would report.
            if (client.isPaused() || (!client.isRunning() && !client.isLoggedIn())) {
                status = 0
            } else {
                status = client.status2()
            }
            // Status 0 only connects if needed and never dispatches a new status.
            if (status == 0) {
                if (!client.isLoggedIn()) {
                    client.connect(false)
                }
            } else {
                // Worked cases: current status 2 with premium becomes 3; status 2 without premium
                // stays 2 with limited set; any other nonzero status becomes 2.
                var newStatus = 2
                var limited = false
                if (status == 2) {
                    val allowed: Boolean = client.isPremium()
                    if (allowed) {
                        newStatus = 3
                    } else {
                        limited = true
                    }
                }

                // The new status is dispatched and logged before any reconnect, so the analytics
                // event records the value chosen from the notification.
                client.dispatchVersion(newStatus, limited)
                AppServices.getLogger().logEvent(
                    AuthEvent.notificationEvent(
                        newStatus,
                        limited
                    )
                )
                if (!client.isLoggedIn()) {
                    client.connect(false)
                }
            }
        }
    } else {
        if (action != "com.seldezo.toggleMessage") {
            return false
        }

        val client: SessionManager? = AppState.getClient()
        if (client != null) {
            // Toggles on whether an outgoing message is in progress. An active one is ended
            // without reading the intent's target; otherwise a new one is started for the target.
            val activeMessage: Any? = client.getGroupManager().currentOutgoing()
            if (activeMessage != null) {
                AppGlobals.logSink
                    .info("Message end (notification, toggle)")
                val messaging = AppState.getMessaging()
                if (messaging != null) {
                    messaging.end()
                }
            } else {
                AppGlobals.logSink
                    .info("Message begin (notification, toggle)")
                val target = intent.parseTargetExtras()
                // If the target does not resolve or there is no messaging service, nothing starts,
                // but the function still returns true.
                if (target != null) {
                    val messaging = AppState.getMessaging()
                    if (messaging != null) {
                        messaging.startFrom(
                            ButtonOrigin.Notification,
                            null,
                            target.contact,
                            target.subchannel,
                            target.channelUser
                        )
                    }
                }
            }
        }
    }

    return true
}
