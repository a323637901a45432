/*
 * Builds image messages from incoming JSON and rejects the ones the client should not accept.
 * ImageMessageParser runs a fixed series of gates: signed in, images enabled, channel images
 * allowed, sender not matched by isNameValid, server and id present, no reject reason from the
 * client, and a channel image no older than a day. Each rejection records a history entry and, if
 * a callback was given, sends it an encoded error. A message that passes wraps a MediaMessage,
 * which supplies id, author, times and direction, and ImageMessage forwards those properties to it
 * while adding the image-specific fields.
 */
package app.messaging

import app.channel.Channel2
import app.connection.MessageEncoder
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.contacts.model.RoleFlag
import app.core.ServerClock
import app.core2.ImageUtils
import app.message.BaseMessage
import app.message.ImageMessageBase
import app.message.MessageParser
import app.util2.Callback
import org.json.JSONObject

class ImageMessage(
    private val baseMessage: BaseMessage,
    override val sessionId: String,
    channel: Channel2?,
    override val subchannel: String?,
    override val destinationName: String?,
    override val altServers: Array<String>,
    override val source: String?,
    override val ttsMillis: Long,
    override val resultCode: Int,
    override val extra: String?,
    override val pid: Long,
    override val expireTime: Long,
    override val isReviewPending: Boolean,
    override val reviewerName: String?,
    override val caption: String?
) : ImageMessageBase, BaseMessage {
    class ImageMessageParser(
        private val callback: Callback<String>?,
        private val context: MessagingContext,
        private val command: String?
    ) : MessageParser<ImageMessageBase> {
        constructor(environment: MessagingContext, command: String?) : this(null, environment, command)

        override fun parse(
            json: JSONObject,
            contact: Contact,
            channelUser: ChannelUser?,
            outgoing: Boolean
        ): ImageMessageBase? {
            val OWNER = RoleFlag.ROLE_OWNER
            val ADMIN = RoleFlag.ROLE_ADMIN
            val MODER = RoleFlag.ROLE_MODER
            val messageId = json.optString("id")
            // Each gate below returns null after recording why, so the order decides which reason
            // is reported when several apply.
            if (!context.isOnline) {
                context.addIncomingHistory(messageId, "skipping (not signed in)", false, false)
                callback?.accept(MessageEncoder.encodeError("unknown"));
                return null
            }
            val contacts = context.logger
            val images =
                contacts.allowImageMessageEntry().value
            if (!images) {
                context.addIncomingHistory(messageId, "skipping (disabled images)", false, false)
                callback?.accept(MessageEncoder.encodeError("disabled"));
                return null
            }
            // Skips a channel that has images turned off, unless the context allows images in
            // every channel; contacts that are not a Channel2 pass this gate.
            if (!context.allowsAllChannelImages()
                && contact is Channel2 && !contact.isAllowImages()
            ) {
                context.addIncomingHistory(messageId, "skipping - channel images are disabled", false, false)
                callback?.accept(MessageEncoder.encodeError("disabled"));
                return null
            }
            val isChannel = contact is Channel2
            // A null name is checked as the empty string, and when isNameValid accepts the channel
            // user's name the image is refused as muted.
            if (isChannel && channelUser != null && context.isNameValid(channelUser.getName() ?: "")) {
                context.addIncomingHistory(messageId, "skipping - channel user is muted", false, false)
                callback?.accept(MessageEncoder.encodeError("muted"));
                return null
            }
            // Parsed before the server checks so that sentTime is available for the age test
            // below.
            val message =
                MediaMessage.MediaMessageParser()
                    .parse(json, contact, channelUser, outgoing)
            val serverAddress = json.optString("server", "")
            // An empty "server" or "id" falls through to the "invalid request" rejection at the
            // end.
            if (!serverAddress.isEmpty()) {
                if (!messageId.isEmpty()) {
                    val altServerAddress = json.optString("alt_server", "")
                    // The alternate server is added only when non-empty, so the array holds one or
                    // two addresses.
                    val servers = if (ImageUtils.isEmpty(altServerAddress))
                        arrayOf(serverAddress)
                    else
                        arrayOf(serverAddress, altServerAddress)
                    // A non-null reason from the client goes to the callback as is, with no
                    // history entry.
                    var ref = context.client.rejectReason(contact.getId(), command)
                    if (ref != null) {
                        callback?.accept(ref);
                        return null
                    } else {
                        // Channel images more than 24 hours old by device time are dropped. For
                        // example, a sentTime of 1000 passes until the device time exceeds
                        // 86401000.
                        if (isChannel && message.sentTime + 24 * 60 * 60 * 1000L < ServerClock.getDeviceTime()) {
                            context.addIncomingHistory(messageId, "skipping - old channel image", false, false)
                            callback?.accept(MessageEncoder.encodeError("unknown"));
                            return null
                        } else {
                            val contentType = json.optString("ct")
                            val subchannel = if (json.isNull("subchannel")) null else json.optString("subchannel")
                            var user = if (json.isNull("for")) null else json.optString("for")
                            val channel = if (isChannel) contact as Channel2 else null
                            // The subchannel is used unchanged when there is no channel, when
                            // isOwnerAdminOrModerator is false, or when "for" already names a
                            // user; otherwise the sender's role bits decide.
                            var dest =
                                if (channel == null || !channel.isOwnerAdminOrModerator() || !ImageUtils.isEmpty(user))
                                    subchannel
                                else {
                                    val role =
                                        if (json.isNull("role")) 0 else json.optInt("role")
                                    // A missing "role" counts as 0 and so fails the mask test. The
                                    // target user then becomes the sender's name, or null when no
                                    // channel user was given.
                                    if (channel.isProtected()
                                        && (role and (OWNER.mask or ADMIN.mask or MODER.mask or RoleFlag.ROLE_TRUST.mask)) == 0
                                    ) {
                                        // Senders without a role in a protected channel are routed to the admin subchannel
                                        user = channelUser?.getName()
                                        "admin"
                                    } else {
                                        // An image already bound for "admin" keeps that
                                        // subchannel. A sender lacking the owner, admin and
                                        // moderator bits has it addressed to them, because the
                                        // trust bit alone is not enough here.
                                        if (subchannel == "admin") {
                                            if ((role and (OWNER.mask or ADMIN.mask or MODER.mask)) == 0) {
                                                user = channelUser?.getName()
                                            }
                                            subchannel
                                        } else {
                                            subchannel
                                        }
                                    }
                                }
                            val subtitle = json.optString("s")
                            // "tts" is read in seconds and stored in milliseconds, and a missing
                            // value gives 0.
                            val ttsMillis = json.optLong("tts") * 1000
                            val isCaptionPending = json.optBoolean("review", false)
                            val approved = json.opt("approved")
                            val caption = json.optString("vid", "")
                            val callId = json.optLong("rid", -1)
                            val expiryTime = json.optLong("pid")
                            val reviewerName = json.optString("reviewed_by")
                            // An explicit boolean "approved" wins: false gives 2 and true gives 1.
                            // Otherwise a pending review gives 0 and anything else gives 1, and a
                            // non-boolean "approved" such as a string is ignored.
                            val resultCode =
                                if (approved is Boolean) {
                                    if (!approved) 2; else 1
                                } else {
                                    if (isCaptionPending) 0; else 1
                                }
                            return ImageMessage(
                                message,
                                messageId,
                                channel,
                                dest,
                                user,
                                servers,
                                subtitle,
                                ttsMillis,
                                resultCode,
                                contentType,
                                expiryTime,
                                callId,
                                isCaptionPending,
                                reviewerName,
                                caption
                            )
                        }
                    }
                }
            }
            // Reached only when "server" or "id" is empty; unlike the other rejections, this one
            // passes true as the last history argument.
            context.addIncomingHistory(messageId, "skipping (invalid command)", false, true)
            callback?.accept(MessageEncoder.encodeError("invalid request"))
            return null
        }
    }

    /**
     * Holds the Channel2 given to the constructor; the parser passes null for contacts that are
     * not channels.
     */
    override val channel: Contact? = channel
    /**
     * Shared message fields are read from the wrapped base message on each access, and messageTime
     * follows its sentTime.
     */
    override val background: Boolean get() = baseMessage.background
    override val mediaData: String? get() = baseMessage.mediaData
    override val kind: Int = 8
    override val callId: Long get() = baseMessage.callId
    override val authorId: String? get() = baseMessage.authorId
    override val authorChannelUser: ChannelUser? get() = baseMessage.authorChannelUser
    override val sentTime: Long get() = baseMessage.sentTime
    override val messageTime: Long get() = sentTime
    override val outgoing: Boolean get() = baseMessage.outgoing
    override val id: Int get() = baseMessage.id
    override val recipient: Contact get() = baseMessage.recipient
    /**
     * Text and inline image data are always null, so ImageMessageHandler.process takes its branch
     * for messages without inline data.
     */
    override val text: CharSequence? get() = null
    override val imageData: CharSequence? get() = null
}
