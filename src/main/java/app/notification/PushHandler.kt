/*
 * Turns incoming push payloads, carried as a Bundle of string fields, into notification items or
 * app actions. handlePush is the entry point. It drops pushes while the app is locked out and
 * routes pushes named for an account the current user isn't linked to. Otherwise a logged-in
 * client either answers a keep-alive or posts its own dispatch task, and other cases fall back to
 * dispatchPushByType. dispatchPushByType switches on the "type" field, checks the sender name,
 * config switches and target account, then hands a NotificationItem to AppState's push handler.
 * Text and invitation types share handleTextPush. All state is read from AppState at call time,
 * and the object holds none of its own.
 */
package app.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.contacts.model.ChannelUser
import app.channel.ExternalLink
import app.chat.DispatchRunnable2
import app.chat.writeText
import app.connection.RelayServer
import app.chat.SessionManager
import app.core2.AppState
import app.core2.ImageUtils
import app.ui.AppGlobals
import app.ui.SignInState
import com.seldezo.platform.plugins.PlugInServices

object PushHandler {
    /**
     * Returns the account a push is meant for. Without a "pn" field it falls back to the current
     * user's host. With one, it keeps the name only if the current user is linked to it or the
     * client holds user state under it, and otherwise returns null. Example: a "pn" found in
     * userState but not linked returns that name; with no client, a non-empty "pn" returns null.
     */
    private fun resolveAccountName(message: Bundle): String? {
        var pushAccount = ImageUtils.emptyToNull(message.getString("pn"))
        val client: SessionManager? = AppState.getClient()
        if (ImageUtils.isEmpty(pushAccount) ) {
            val clientAccount = client?.getCurrentUser()
            return ImageUtils.emptyToNull(clientAccount?.getHost())
        }

        val account = client?.getCurrentUser()
        var  possiblyResolved = false

        if (account != null && client != null) {
            possiblyResolved = (pushAccount?.let { account.isLinkedTo(it) } ?: false)
        }
        if (!possiblyResolved) {
            // Second check: a user state entry stored under the push account name also counts as
            // resolved.
            possiblyResolved = client?.userState?.get(pushAccount) != null
        }

        if(possiblyResolved) {
            return pushAccount
        }
        return null
    }

    /**
     * A missing or non-numeric id becomes 0, so a bad id never aborts the push.
     */
    private fun parseMessageId(message: Bundle): Long {
        val id = message.getString("id") ?: return 0L
        return runCatching { id.toLong() }.getOrDefault(0L)
    }

    @JvmStatic
    fun handlePush(message: Bundle) {
        val client: SessionManager? = AppState.getClient()
        if (client == null) return

        // blockingFirst waits on the calling thread for the first value of the recipients flow
        // before any other step runs.
        if (PlugInServices.instance.runtime.recipientsFlow.blockingFirst().contains(
                SignInState.lockedOut)) {
            AppGlobals.logSink.info("(PUSH) Skipping incoming push (app locked out)")
            return
        }

        val pushAccountName = ImageUtils.emptyToNull(message.getString("pn"))
        val userAccount = client.getCurrentUser()
        // linked is null when there is no current user, so such a push falls through to the
        // current-account path below instead of being handled as one for another account.
        val linked = pushAccountName?.let { userAccount?.isLinkedTo(it) }
        // A push for an account the current user isn't linked to is shown only if user state
        // exists under that name. It never reaches the current session's own dispatch.
        if (pushAccountName != null && linked == false) {
            val existing: Any? = client.getUserState()?.get(pushAccountName)
            if (existing != null) {
                dispatchPushByType(message)
            }

            return
        }

        val client2: SessionManager? = AppState.getClient()
        if (client2 != null) {
            val type = message.getString("type") ?: ""
            // A "j" push skips the logged-in path. Like any push to a client that isn't logged in,
            // it is dispatched only when the client always shows contacts.
            val textInvite = type == "j"
            if (client2.isLoggedIn() && !textInvite) {
                val pushCommand = message.getString("command")
                // A "check_user" command only answers the relay keep-alive. Any other push to a
                // logged-in client posts a DispatchRunnable2 with 0 instead of building a
                // notification here.
                if (!ImageUtils.isEmpty(pushCommand) && pushCommand == "check_user") {
                    RelayServer.getInstance().onPushedKeepAlive()
                } else {
                    client2.postTask(DispatchRunnable2(client2, 0))
                }
            } else if (client2.isAlwaysShowContacts()) {
                PushHandler.dispatchPushByType(message)
            }
        }
    }

    /**
     * Each branch returns once it has handled the push, so clientAccount only ever holds the
     * account resolved for that one branch.
     */
    private fun dispatchPushByType(message: Bundle) {
        var clientAccount: String? = null

        val type: String = message.getString("type") ?: ""
        // A missing type becomes the empty string, and it falls into the else branch along with
        // any other unlisted type; that branch treats the push as voice.
        when (type) {
            "a" -> {
                val fromAlert = message.getString("username")
                if (ImageUtils.isEmpty(fromAlert)) {
                    AppGlobals.logSink.info("(PUSH) Skipping incoming user alert (no name)")
                    return
                }

                // The sender name is checked before the enablePush switch, so a push with no
                // sender logs "no name" even when push is disabled.
                if (!AppState.getConfig().getBoolean("enablePush")) {
                    writeText( "(PUSH) Skipping incoming alert for user ", fromAlert, " (push disabled)",
                        AppGlobals.logSink)
                    return
                }

                clientAccount = resolveAccountName(message)

                if (clientAccount == null) {
                    AppGlobals.logSink.info("(PUSH) Skipping incoming user alert as there's no account")
                    return
                }

                val text = message.getString("message")
                AppGlobals.logSink.info("(PUSH) Incoming alert from user $fromAlert")

                val userFlow = AppState.getPushHandler()
                // Channel alerts use the same kind, 2; the sender name and account are passed to
                // onMessageUpdate separately.
                val alert: Int = 2
                userFlow.onMessageUpdate(
                    NotificationItem(
                        alert,
                        null,
                        parseMessageId(message),
                        text,
                        AppState.getLanguageManager()
                    ),
                    fromAlert!!,
                    clientAccount
                )
                return
            }

            "c" -> {
                val channelName = message.getString("channel")
                if (ImageUtils.isEmpty(channelName)) {
                    AppGlobals.logSink.info("(PUSH) Skipping incoming channel alert (no name)")
                    return
                }

                if (!AppState.getConfig().getBoolean("enablePush")) {
                    writeText("(PUSH) Skipping incoming alert from channel ", channelName, " (push disabled)",
                        AppGlobals.logSink)
                    return
                }

                clientAccount = resolveAccountName(message)
                if (clientAccount == null) {
                    writeText("(PUSH) Skipping incoming alert from channel ", channelName, " (no account)",
                        AppGlobals.logSink)
                    return
                }

                // The author is optional. Without a username no ChannelUser is built, and a null
                // username falls back to the channel name as the sender key.
                val username =  message.getString("username")
                val userFlag = !ImageUtils.isEmpty(username)
                var channelUser: ChannelUser? = null
                if (userFlag) {
                    val fullName = message.getString("author_full_name")
                    var externalLink: ExternalLink? = null
                    var originalSender: String? = null
                    val crossLink = message.getString("crosslink")
                    // Link details and the original sender are read only when a crosslink is
                    // present; company name and logo may still be null.
                    if (!ImageUtils.isEmpty(crossLink)) {
                        externalLink = ExternalLink.create(
                            crossLink,
                            message.getString("company_name"),
                            message.getString("company_logo")
                        )

                        originalSender = message.getString("original_sender")
                    }
                    // The author's full name and optional link travel into the notification item
                    // through this ChannelUser; the two zeros are passed as they are.
                    channelUser =
                        ChannelUser.FACTORY.createFullUser(username, fullName, 0, 0, externalLink, originalSender)

                }
                val channelMessage =  message.getString("message")
                AppGlobals.logSink.info("(PUSH) Incoming alert from channel $channelName")

                val channelFlow = AppState.getPushHandler()
                val typeChannel: Int = 2
                channelFlow.onMessageUpdate(
                    NotificationItem(
                        typeChannel,
                        channelUser,
                        parseMessageId(message),
                        channelMessage,
                        AppState.getLanguageManager()
                    ),
                    username ?: channelName!!,
                    clientAccount
                )
                return
            }

            "i" -> {
                val fromImage = message.getString("username")
                if (ImageUtils.isEmpty(fromImage)) {
                    AppGlobals.logSink.info("(PUSH) Skipping incoming user alert (no name)")
                    return
                }

                val config = AppState.getConfig()
                if (!config.getBoolean("enablePush")) {
                    writeText("(PUSH) Skipping incoming alert from user ", fromImage, " (push disabled)",
                        AppGlobals.logSink)
                    return
                }

                // Image pushes also need allowImageMessage, and their item carries no text.
                if (!config.getBoolean("allowImageMessage")) {
                    writeText("(PUSH) Skipping incoming alert from user ", fromImage, " (images disabled)",
                        AppGlobals.logSink)
                    return
                }

                clientAccount = resolveAccountName(message)
                if (clientAccount == null) {
                    writeText("(PUSH) Skipping incoming image from user ", fromImage, " (no account)",
                        AppGlobals.logSink)
                    return
                }

                AppGlobals.logSink.info("(PUSH) Incoming image from user $fromImage")

                val imageFlow = AppState.getPushHandler()
                val typeImage: Int = 8
                imageFlow.onMessageUpdate(
                    NotificationItem(
                        typeImage,
                        null,
                        parseMessageId(message),
                        null,
                        AppState.getLanguageManager()
                    ),
                    fromImage!!,
                    clientAccount
                )
                return
            }

            "l" -> {
                val fromLoc = message.getString("username")
                if (ImageUtils.isEmpty(fromLoc)) {
                    AppGlobals.logSink.info("(PUSH) Skipping incoming user location (no name)")
                    return
                }
                if (!AppState.getConfig().getBoolean("enablePush")) {
                    writeText( "(PUSH) Skipping incoming location from user ", fromLoc, " (push disabled)",
                        AppGlobals.logSink)
                    return
                }
                clientAccount = resolveAccountName(message)
                if (clientAccount == null) {
                    writeText("(PUSH) Skipping incoming location from user ", fromLoc, " (no account)",
                        AppGlobals.logSink)
                    return
                }
                // The location item carries the push's message field as its text, like the alert
                // branches.
                val alert = message.getString("message")
                AppGlobals.logSink.info("(PUSH) Incoming location from user $fromLoc")

                val locFlow = AppState.getPushHandler()
                val typeLocation: Int = 512
                locFlow.onMessageUpdate(
                    NotificationItem(
                        typeLocation,
                        null,
                        parseMessageId(message),
                        alert,
                        AppState.getLanguageManager()
                    ),
                    fromLoc!!,
                    clientAccount
                )
                return
            }

            "t" -> {
                PushHandler.handleTextPush(message,  false)
                return
            }

            "j" -> {
                PushHandler.handleTextPush(message, true)
                return
            }

            else -> {
                // Unlike the other branches, this one resolves the account before the enablePush
                // check, so a missing account is logged even when push is off.
                val fromVoice = message.getString("username")
                if (ImageUtils.isEmpty(fromVoice)) {
                    AppGlobals.logSink.info("(PUSH) Skipping incoming user voice (no name)")
                    return
                }

                clientAccount = resolveAccountName(message)
                if (clientAccount == null) {
                    writeText("(PUSH) Skipping incoming voice from user ", fromVoice, " (no account)",
                        AppGlobals.logSink)
                    return
                }

                val config = AppState.getConfig()
                if (!config.getBoolean("enablePush")) {
                    writeText("(PUSH) Skipping incoming voice from user ", fromVoice, " (push disabled)",
                        AppGlobals.logSink)
                    return
                }

                val currentClient = AppState.getClient()
                // True only when the current user is linked to the resolved account; a missing
                // client or user counts as false.
                val currentUsername = (currentClient?.getCurrentUser())?.isLinkedTo(clientAccount)  ?: false

                // The notification path is taken unless all four hold: a client exists, it is
                // linked to the account, it is online, and startOnAudioPush is set. Example: a
                // client that is linked and online but has startOnAudioPush false still only gets
                // a kind 1 item.
                if (currentClient == null || !currentUsername || !currentClient.isOnline() || !config.getBoolean("startOnAudioPush")) {
                    AppGlobals.logSink.info("(PUSH) Incoming audio from user $fromVoice")
                    val userFlow = AppState.getPushHandler()
                    val typeVoice: Int = 1
                    userFlow.onMessageUpdate(NotificationItem(
                        typeVoice, null,
                        parseMessageId(message),
                        null, AppState.getLanguageManager()), fromVoice!!, clientAccount)
                    return
                } else {
                    AppGlobals.logSink.info("(PUSH) Incoming voice from user $fromVoice")
                    val context: Context = AppGlobals.appContext
                    // Otherwise a broadcast limited to this package by setPackage asks the app to
                    // start, carrying the sender name.
                    val intent = Intent("com.seldezo.intent.start")
                    intent.setPackage(context.packageName)
                    intent.putExtra("com.seldezo.pushUsername", fromVoice)
                    // A failing sendBroadcast is logged rather than thrown, so push handling
                    // continues normally.
                    runCatching {
                        context.sendBroadcast( intent)
                    }.onFailure {
                        AppGlobals.logSink.error("(PUSH) Failed to start the app", it)
                    }

                    return
                }
            }
        }
    }

    /**
     * Shared by plain text and invitation pushes. They differ only in the log line and the handled
     * flag, and both need enablePush and allowTextMessage.
     */
    private fun handleTextPush(message: Bundle, invitation: Boolean) {
        val fromText = message.getString("username")
        if (ImageUtils.isEmpty(fromText) ) {
            AppGlobals.logSink.info("(PUSH) Skipping incoming text voice (no name)")
            return
        }

        val config = AppState.getConfig()
        if (!config.getBoolean("enablePush") ) {
            writeText("(PUSH) Skipping incoming text from user ", fromText, " (push disabled)",
                AppGlobals.logSink)
            return
        }

        if (!config.getBoolean("allowTextMessage")) {
            writeText("(PUSH) Skipping incoming text from user ", fromText, " (texts disabled)",
                AppGlobals.logSink)
            return
        }

        val account = resolveAccountName(message)
        if (account == null) {
            writeText("(PUSH) Skipping incoming text from user ", fromText, " (no account)",
                AppGlobals.logSink)
            return
        }

        val text = message.getString("message")

        if (invitation) {
            writeText("(PUSH) User ", fromText, " accepted invitation", AppGlobals.logSink)
        } else {
            writeText("(PUSH) Incoming text from user ", fromText ?: "", "", AppGlobals.logSink)
        }

        val notItem = NotificationItem(
            4096,
            null,
            parseMessageId(message),
            text,
            AppState.getLanguageManager()
        )

        // Invitation items are marked handled, while plain text items are left unhandled.
        notItem.handled = invitation

        val pushHandler = AppState.getPushHandler()
        pushHandler.onMessageUpdate(notItem, fromText!!, account)
    }
}
