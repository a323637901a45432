/*
 * Turns a JSON chat payload into an IncomingMessage or returns null. Parser.parse reads the
 * routing, codec and key fields and drops the message at the first failed check. It then builds a
 * MediaMessage delegate for the common fields and wraps it together with the parsed extras.
 * IncomingMessage answers BaseMessage queries by forwarding them to that delegate and holds the
 * parser's values as constructor properties. Every rejection is logged through AppGlobals.logSink;
 * codec and key failures also go to the optional fallback logger, and an unsupported codec also
 * fires the optional callback.
 */
package app.messaging

import app.channel.Channel2
import app.contacts.model.ChannelUser
import app.channel.ExternalLink
import app.chat.AppServices
import app.chat.SessionManager
import app.connection.MessageEncoder
import app.contacts.model.Contact
import app.contacts.model.ContactList
import app.contacts.model.RoleFlag.ROLE_ADMIN
import app.contacts.model.RoleFlag.ROLE_MODER
import app.contacts.model.RoleFlag.ROLE_OWNER
import app.contacts.model.RoleFlag.ROLE_TRUST
import app.crypto.Cipher
import app.message.BaseMessage
import app.message.ChatMessage
import app.message.MessageParser
import app.ui.AppGlobals
import app.core2.ImageUtils.isEmpty
import app.util2.Callback
import org.json.JSONObject

/**
 * Incoming chat message wrapping a parsed base message together
 * with its codec, key and channel routing parameters.
 */
class IncomingMessage(private val delegate: BaseMessage,
                      override val type: Int,
                      override val header: ByteArray,
                      override val duration: Int,
                      override val timestamp: Long,
                      override val key: Cipher?,
                      override val subchannel: String?,
                      override val sender: ChannelUser?,
                      override val channel: Boolean,
                      override val serverId: String,
                      override val recordId: Long,
                      override val videoId: String?,
                      override val agc: Boolean,
                      override val emergencyId: String?) : ChatMessage, BaseMessage by delegate {
    override val sourceType: Int
        get() = delegate.sourceType

    /**
     * Reads the delegate's date, so it always returns the same value as date.
     */
    override val latency: Long
        get() = delegate.date

    /**
     * Fixed at 1 for every instance rather than taken from the delegate.
     */
    override val version: Int
        get() = 1

    override val date: Long
        get() = delegate.date

    override val location: Contact
        get() = delegate.location

    override val background: Boolean
        get() = delegate.background

    override val contactName: String?
        get() = delegate.contactName

    override val group: ChannelUser?
        get() = delegate.group

    override val authorName: String?
        get() = delegate.authorName

    override val weight: Long
        get() = delegate.weight

    override val isOwn: Boolean
        get() = delegate.isOwn


    /**
     * Holds no state beyond its constructor arguments; fallbackLogger receives codec and key
     * errors, while onUnsupported fires only for an unsupported codec.
     */
    class Parser(private val contacts: ContactList,
                 private val fallbackLogger: Callback<String>?,
                 private val onUnsupported: (() -> Unit)?) : MessageParser<ChatMessage> {

        /**
         * Builds a parser with no fallback logger and no unsupported-codec callback, so rejections
         * are only written to the log sink.
         */
        constructor(contacts: ContactList) : this(contacts, null, null)

        override fun parse(json: JSONObject, contact: Contact, sender: ChannelUser?, outgoing: Boolean): ChatMessage? {


            val channelMessage = json.optBoolean("channel")
            val authorIdentity = json.optString("author")
            // An explicit JSON null and a missing key both give an empty string here, which the
            // mid and codec check below then rejects.
            val codecString = if (!json.isNull("codec")) json.optString("codec") else ""
            val codecData = AppServices.getProxy().toBytes(json.optString("codec_header"))
            val duration = json.optInt("duration")
            val messageId = if (!json.isNull("message_id")) json.optString("message_id") else ""
            // subchannel, for and for_role are mutable because the protected-channel rules below
            // may overwrite them.
            var subchannel = if (!json.isNull("subchannel")) json.optString("subchannel") else null
            var forIdentity = if (!json.isNull("for")) json.optString("for") else null
            var forRole = if (!json.isNull("for_role")) json.optInt("for_role") else 0
            val role = if (!json.isNull("role")) json.optInt("role") else 0

            // A channel payload is dropped while the contact's status is 0, before any other
            // validation runs.
            if (channelMessage && contact.getStatus() == 0) {
                AppGlobals.logSink.info("Skipping message from $contact " + "(contact is offline)")
                return null
            }

            // Force non-admin users to only send into admins
            // if they are in protected channels.
            if (channelMessage) {
                // Channel payloads require the contact to be a Channel2; any other contact type
                // makes this cast throw.
                contact as Channel2
                // Rerouting applies only when the channel's isOwnerAdminOrModerator is set and the
                // payload is not already addressed to someone.
                if (contact.isOwnerAdminOrModerator && isEmpty(forIdentity)) {
                    val userLevel = ROLE_TRUST.mask or ROLE_MODER.mask or
                            ROLE_ADMIN.mask or ROLE_OWNER.mask
                    // In a protected channel, a role with none of the trust, moderator, admin or
                    // owner bits is redirected; for example, role 0 gets forIdentity set to the
                    // author and subchannel set to admin.
                    if (contact.isProtected && userLevel and role == 0) {
                        // Not admin, send into admin channel
                        forIdentity = authorIdentity
                        forRole = role
                        subchannel = "admin"
                    } else if (subchannel != null && subchannel == "admin") {
                        // Trust is left out of this mask, so a role with only the trust bit that
                        // posts to admin passes the first check but is still addressed back to its
                        // author.
                        val adminLevels = ROLE_MODER.mask or ROLE_ADMIN.mask or ROLE_OWNER.mask
                        if (adminLevels and role == 0) {
                            // Not admin, still sending into admin: address
                            // the message to the author only.
                            forIdentity = authorIdentity
                            forRole = role
                        }
                    }
                }
            }

            // This check runs after rerouting, so a rerouted payload without a mid or codec is
            // still discarded.
            if (messageId.isEmpty() || codecString.isEmpty()) {
                AppGlobals.logSink.info("Skipping message from $contact " +
                        "(missing mid or codec)")
                return null
            }

            var authorObject = sender
            if (!isEmpty(authorIdentity)) {
                // With a crosslink id, an existing ExternalLink group from contacts is reused;
                // otherwise, including when that group is some other type, a new link is created
                // from the company name and logo.
                val companyId = json.optString("crosslink")
                val author = if (!isEmpty(companyId)) {
                    contacts.getGroup(companyId) as? ExternalLink ?: ExternalLink.create(
                            companyId, json.optString("company_name"), json.optString("company_logo"))
                } else null
                val authorName = json.optString("author_full_name")
                val originalSender = json.optString("original_sender")
                // A sender passed in by the caller takes precedence; only when there is none is an
                // author built from the payload's identity, name, role and crosslink.
                if (authorObject == null) {
                    authorObject = ChannelUser.FACTORY.createAuthor(authorIdentity, authorName, role,
                            0, author, originalSender)
                }
            }

            var forObject: ChannelUser? = null
            if (!isEmpty(forIdentity)) {
                // Temporary identity for the addressed recipient.
                forObject = ChannelUser.FACTORY.create(forIdentity, null, forRole)
            }

            // Any NumberFormatException raised inside this block reaches the catch below and is
            // logged as an invalid mid.
            try {
                val codec = MessageEncoder.codecToId(codecString)

                // supportedCodecs() is a bitmask; the message is rejected when the id for
                // codecString shares no bit with it.
                if (AppServices.getCodec().supportedCodecs() and codec == 0) {
                    val logMessage = "Skipping message from $contact " +
                            "(unsupported codec $codecString)"
                    AppGlobals.logSink.info(logMessage)
                    fallbackLogger?.let {
                        it.accept(MessageEncoder.encodeError("unsupported codec"))
                    }
                    onUnsupported?.invoke()
                    return null
                }

                var cipher: Cipher? = null
                // An absent or empty key leaves cipher null, and the message is still accepted
                // with a null key.
                val key = json.optString("key")
                if (key.isNotEmpty()) {
                    // Derived from a digest of the own key pair's credentials over the decoded key
                    // bytes.
                    cipher = AppServices.getProxy().createCipher(SessionManager.getOrCreateKeyPair()!!
                            .getCredentials().digest(AppServices.getProxy().toBytes(key)))
                    // A null cipher passes this check; only a cipher that was created but is not
                    // ready rejects the message.
                    if (cipher != null && !cipher.isReady) {
                        val logMessage = "Skipping message from $contact (invalid key)"
                        AppGlobals.logSink.info(logMessage)
                        fallbackLogger?.let {
                            it.accept(MessageEncoder.encodeError("invalid key"))
                        }
                        return null
                    }
                }

                // The delegate receives authorObject as its sender and supplies date, location and
                // the other forwarded fields.
                val delegate = MediaMessage.MediaMessageParser().parse(json, contact, authorObject, outgoing)
                val timestamp = json.optLong("pid", 0)
                val emergency = json.optBoolean("is_intro")
                val serverId = json.optString("uid")
                val recordId = json.optLong("rid", -1)
                val videoId = json.optString("vid")
                val agc = json.optBoolean("agc")
                val emergencyId = json.optString("emergency_id")

                // The argument order maps codec to type, codec_header bytes to header, the
                // addressed recipient to sender and is_intro to channel; pid defaults to 0 and rid
                // to -1.
                return IncomingMessage(delegate, codec, codecData, duration, timestamp, cipher,
                        subchannel, forObject, emergency, serverId, recordId, videoId, agc,
                        emergencyId)
            } catch (e: NumberFormatException) {
                val logMessage = "Skipping message from $contact (invalid mid)"
                AppGlobals.logSink.info(logMessage)
            }

            // Reached only through the NumberFormatException path.
            return null
        }
    }
}
