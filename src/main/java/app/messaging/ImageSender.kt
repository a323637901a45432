package app.messaging

import app.channel.ChatEntry
import contacts.ContactList
import app.chat.ImageDownloadRequest
import app.chat.SessionManager
import app.connection.Network
import app.connection.TransferCallback
import app.contacts.model.ChannelUser
import app.util2.BooleanHolder
import app.core.ServerClock
import app.core2.ImageUtils
import app.history2.MessageHistory
import app.history2.RemoteMedia
import app.message.ImageMessageBase
import app.message.MessageWrapper
import app.messages.ChatItem

/**
 * Fetches images for incoming media. onData handles the small and large stages; onImageDownloaded
 * records the final outcome.
 */
class ImageSender(
    private val services: MessagingContext,
    private val repository: BackgroundHost
) : DataCallback {

    /**
     * Each field comes from remoteMedia when present, otherwise from message. With both null the
     * times are 0 and the rest null. messageId is fallbackId whenever remoteMedia is null, even if
     * message is set.
     */
    override fun onMessageReceived(
        message: ImageMessageBase?,
        contact: ChatEntry,
        remoteMedia: RemoteMedia?,
        isSmall: Boolean,
        fallbackId: String?,
        notifyUser: Boolean
    ) {
        val history = services.conversation
        val conversationName = services.displayName
        val contacts = services.settings2
        val sendTime = when {
            remoteMedia != null -> remoteMedia.timestamp
            message != null -> message.timestamp
            else -> 0L
        }
        val startTime = when {
            remoteMedia != null -> remoteMedia.startTime
            message != null -> message.ttsMillis
            else -> 0L
        }
        val mediaUrl = when {
            remoteMedia != null -> remoteMedia.mediaUrl
            message != null -> message.source
            else -> null
        }
        val mimeType = when {
            // remoteMedia items always get "image/jpeg"; only a MediaMessage supplies its own
            // type.
            remoteMedia != null -> "image/jpeg"
            message != null -> message.extra
            else -> null
        }
        val messageId = when {
            remoteMedia != null -> remoteMedia.id
            else -> fallbackId
        }
        val chunkUrls = when {
            remoteMedia != null -> remoteMedia.chunkUrls
            message != null -> message.altServers
            else -> null
        }
        val mediaId = when {
            remoteMedia != null -> remoteMedia.mediaId
            message != null -> message.sessionId
            else -> null
        }
        val user = when {
            remoteMedia != null -> remoteMedia.user
            message != null -> message.authorChannelUser
            else -> null
        }
        val fromAddress = when {
            remoteMedia != null -> remoteMedia.fromAddress
            message != null -> message.subchannel
            else -> null
        }
        val subject = when {
            remoteMedia != null -> remoteMedia.subject
            message != null -> message.destinationName
            else -> null
        }
        val recipient = contact
        val id = mediaId

        // Without a media id, chunk URLs or a message id nothing can be fetched. Both stores get
        // status 1 with the same device time.
        if (ImageUtils.isEmpty(id) || chunkUrls == null || ImageUtils.isEmpty(messageId)) {
            services.addIncomingHistory(id, "failed (missing an id)", notifyUser, true)
            val deviceTime = ServerClock.getDeviceTime()
            services.historyStore.markStatus(recipient, messageId, 1, deviceTime)
            if (history != null && remoteMedia != null) {
                history.updateItemStatus(remoteMedia, 1, deviceTime)
            }
            // Only notifyUser runs move on to the next item. The same rule holds on every terminal
            // path below.
            if (notifyUser) {
                services.flushPending()
            }
        } else {
            services.addIncomingHistory(
                id,
                if (isSmall) "downloading small" else "downloading large",
                notifyUser,
                false
            )
            val service = repository.getService()
            val messageId2 = messageId
            // Declared before assignment so the completion lambda refers to this same instance and
            // can read isComplete, error and isNotFound from it.
            var download: ImageDownload? = null
            download = ImageDownload(
                service,
                chunkUrls,
                id,
                isSmall,
                sendTime,
                history,
                this,
                conversationName,
                contacts,
                recipient,
                notifyUser,
                remoteMedia,
                messageId2,
                user,
                fromAddress,
                subject,
                mediaUrl,
                startTime,
                mimeType,
                message
            )
            // Completion runs through repository.getBackgroundRunner() and always goes through
            // onImageDownloaded, whatever onData returned.
            download!!.start(repository.getBackgroundRunner()) {
                onImageDownloaded(
                    history,
                    this,
                    conversationName,
                    contacts,
                    recipient,
                    download!!,
                    remoteMedia,
                    id,
                    messageId2,
                    notifyUser,
                    isSmall
                )
            }
        }
    }

    override fun readBytes(url: CharSequence, onComplete: (ByteArray?) -> Unit) {
        val network = repository.getStatus()
        // Each call installs a fresh ChunkCollector before starting the download, so data goes to
        // this call's onComplete.
        network.register(ChunkCollector(onComplete))
        network.get(url.toString(), null, true, true, null)
    }

    private class ChunkCollector(
        private val onComplete: (ByteArray?) -> Unit
    ) : TransferCallback {
        // Errors are ignored; onComplete is not called in that case.
        override fun onError(network: Network?, code: Int, message: String?) {
        }

        override fun onData(network: Network?, chunks: Array<ByteArray>?) {
            // Null or empty chunk arrays end here without calling onComplete.
            if (chunks == null || chunks.isEmpty()) {
                return
            }
            // Joins all received chunks into one array.
            var result = chunks[0]
            for (index in 1 until chunks.size) {
                // Each += allocates a new array and copies both sides. For example, three 1 KB
                // chunks build a 2 KB array, then a 3 KB one.
                result += chunks[index]
            }
            onComplete(result)
        }
    }

    /**
     * Carries everything needed to build the history entry when the small image arrives. A null
     * mediaId reaches the base request as "".
     */
    class ImageDownload(
        service: SessionManager,
        private val downloadUrls: Array<String>,
        private val mediaId: String?,
        isSmall: Boolean,
        private val time: Long,
        private val history: MessageHistory?,
        private val sender: ImageSender,
        private val conversationName: String?,
        private val contacts: ContactList,
        private val contact: ChatEntry,
        private val notifyUser: Boolean,
        private val remoteMedia: RemoteMedia?,
        private val messageId: String?,
        private val user: ChannelUser?,
        private val source: String?,
        private val caption: String?,
        private val sourceUrl: String?,
        private val timestamp: Long,
        private val contentType: String?,
        private val mediaMessage: ImageMessageBase?
    ) : ImageDownloadRequest(
        service,
        downloadUrls,
        mediaId ?: "",
        isSmall,
        time
    ) {
        override fun onData(downloadedLarge: Boolean, bytes: ByteArray): Boolean {
            val currentHistory = sender.services.conversation
            // Returning false rejects the bytes if the conversation instance or its name changed
            // since the download began. The history instance is compared by identity.
            if (history !== currentHistory || conversationName != sender.services.displayName) {
                return false
            }

            val liveContact = contacts.find(contact)
            // A contact that is gone or inactive also rejects the bytes.
            if (liveContact == null || !liveContact.isActiveNow) {
                return false
            }

            // Large image: saved with the large flag and download state 1. History gets it in the
            // second image slot, with the small slot null.
            if (downloadedLarge) {
                sender.services.addIncomingHistory(mediaId, "downloaded large", notifyUser, false)
                sender.services.historyStore.saveThumbnail(liveContact, messageId, true, bytes)
                sender.services.historyStore.updateDirection(liveContact, messageId, 1)
                history?.let {
                    val item = remoteMedia
                    if (item != null) {
                        history.updateMediaPreview(item, null, bytes)
                        history.updateItemValue(item, 1)
                    }
                }
                return true
            }

            sender.services.addIncomingHistory(mediaId, "downloaded small, downloading large", notifyUser, false)
            val created = BooleanHolder(false)
            // A type-8 chat item is added only when none exists for this media id, so a repeated
            // small download adds no duplicate.
            if (sender.services.historyStore.findByServerId(contact, mediaId) == null) {
                val chatItem = ChatItem(
                    8,
                    contact.id,
                    time,
                    true,
                    null,
                    contact.kind,
                    contact.name,
                    remoteMedia?.authorName ?: "",
                    messageId
                )
                chatItem.setAuthor(user?.owner)
                chatItem.setSubchannel(source)
                chatItem.setChannelUser(caption)
                chatItem.setServersAndSession(downloadUrls, mediaId)
                chatItem.setSource(sourceUrl)
                chatItem.setTtsMillis(timestamp)
                chatItem.setDeleteTime(ServerClock.getDeviceTime())
                chatItem.setMedia(contact)
                sender.services.historyStore.storeEncryptedBlob(chatItem, null, null, created)
            }
            // State 2 marks the small image as stored while the large one is still pending. State
            // 1 is set only after the large one.
            sender.services.historyStore.recordTransfer(contact, messageId, arrayOf<String?>(*downloadUrls), mediaId, contentType, 2, 0)
            sender.services.historyStore.saveThumbnail(liveContact, messageId, false, bytes)
            history?.let {
                val item = remoteMedia
                if (item != null) {
                    history.updateMediaPreview(item, bytes, null)
                    history.updateItemValue(item, 2)
                }
            }
            // These steps run only while created is unset. That includes the case where the item
            // already existed and add was skipped.
            if (!created.flag) {
                val item = remoteMedia
                if (item != null) {
                    val flag = BooleanHolder()
                    // mustSet is true when the contact is not active for the current account or
                    // the UI is hidden.
                    val mustSet = !liveContact.sameAs(sender.services.database.contact) ||
                        !sender.services.isPaused
                    if (liveContact.addUnread(item, flag, mustSet)) {
                        sender.services.refreshContacts()
                    }
                    if (flag.flag) {
                        sender.services.onPendingChanged()
                    }
                }
                // Autoplay and the event post happen only for runs without notifyUser.
                if (!notifyUser) {
                    if (sender.services.isAutoPlayEnabled() && !liveContact.isMuted()) {
                        val player = sender.services.networkState
                        player?.onItemChanged(liveContact, user)
                    }
                    if (mediaMessage != null) {
                        val events = sender.services.session
                        events.onContactUpdated(MessageWrapper(mediaMessage, messageId, 148))
                    }
                }
            }
            return true
        }
    }

    companion object {
        fun getServices(owner: ImageSender): MessagingContext = owner.services

        fun getRepository(owner: ImageSender): BackgroundHost = owner.repository

        fun onImageDownloaded(
            history: MessageHistory?,
            sender: ImageSender,
            conversationName: String?,
            contacts: ContactList,
            contact: ChatEntry,
            download: ImageDownload,
            remoteMedia: RemoteMedia?,
            itemKey: String?,
            messageId: String?,
            notifyUser: Boolean,
            isSmall: Boolean
        ) {
            // A changed conversation drops the result silently, with no status change and no queue
            // advance.
            if (history !== sender.services.conversation || conversationName != sender.services.displayName) {
                return
            }

            val liveContact = contacts.find(contact)
            // A missing or inactive contact is recorded as status 1, like a missing id.
            if (liveContact == null || !liveContact.isActiveNow) {
                sender.services.addIncomingHistory(itemKey, "failed (contact not found)", notifyUser, true)
                val deviceTime = ServerClock.getDeviceTime()
                sender.services.historyStore.markStatus(contact, messageId, 1, deviceTime)
                if (history != null && remoteMedia != null) {
                    history.updateItemStatus(remoteMedia, 1, deviceTime)
                }
                if (notifyUser) {
                    sender.services.flushPending()
                }
            } else if (download.isComplete) {
                sender.services.sendWithStatus(liveContact, remoteMedia, 8, itemKey, messageId, notifyUser)
            } else {
                sender.services.addIncomingHistory(
                    itemKey,
                    "failed to download ${if (isSmall) "small" else "large"} (${download.error})",
                    notifyUser,
                    true
                )
                // Not-found while online: kind-0 contacts ask for a resend (ResendTask) and return
                // before processNextItem. Other kinds are marked expired.
                if (download.isNotFound && sender.services.isOnline) {
                    if (liveContact.kind == ChatEntry.KIND_USER) {
                        ResendTask(
                            liveContact,
                            itemKey,
                            notifyUser,
                            history,
                            sender,
                            conversationName,
                            contacts,
                            messageId,
                            remoteMedia,
                            sender.repository.getService(),
                            ServerClock.getDeviceTime()
                        ).start(null, null)
                        return
                    }
                    sender.services.historyStore.removeMessage(liveContact, messageId)
                    if (history != null && remoteMedia != null) {
                        history.removeMessage(remoteMedia)
                    }
                } else {
                    // Every other failure, including not-found while offline, is marked failed
                    // together with the current online state.
                    sender.services.historyStore.incrementRetry(liveContact, messageId, sender.services.isOnline, -1)
                    if (history != null && remoteMedia != null) {
                        history.markDownloadFailed(remoteMedia, sender.services.isOnline, -1)
                    }
                }
                if (notifyUser) {
                    sender.services.flushPending()
                }
            }
        }
    }
}
