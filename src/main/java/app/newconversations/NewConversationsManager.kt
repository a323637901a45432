package app.newconversations

import app.avatar.AvatarRenderer
import app.chat.StaticDisplayText
import app.channel.ChatEntry
import app.contacts.model.Contact
import app.icons.FileNode
import app.message.BaseMessage
import app.message.ConversationFactory
import app.tracker.AppVisibility
import com.seldezo.ui.ContactTileBinder
import com.seldezo.ui.UiUtils
import com.ibnux.banten.R
import events.Event
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Tracks the conversations that others start. A received text from a contact that is not the
 * one in view opens a conversation under the contact's id ("0:<name>", as the talk screen opens
 * it), or adds to it, and the store shows it (a notification). Reading, answering or clearing the
 * contact's texts, selecting the contact, or the store's dismissal closes it; a conversation
 * ignored in the store mutes its contact. Disabled, it listens to nothing and notifies of nothing.
 */
class NewConversationsManager(
    private val notifier: ConversationStore,
    private val avatarRenderer: AvatarRenderer,
    private val contactResolver: ConversationFactory,
    conversationClearedEventSource: Observable<String>,
    incomingChannelMessageEventSource: Observable<ChatMessage>,
    incomingTextMessageEventSource: Observable<ChatMessage>,
    textMessageReadEventSource: Observable<String>,
    textMessageSentEventSource: Observable<String>,
    private val enabled: Boolean
) : MessageTracker {
    /** Open conversations by contact id, oldest first. */
    private val conversations = LinkedHashMap<String, Conversation>()
    private val muted = HashSet<String>()
    private var activeContact: String? = null
    private var unread = 0
    private val unreadSubject = BehaviorSubject.createDefault(0)
    private val totalSubject = BehaviorSubject.createDefault(0)
    private val disposables = CompositeDisposable()

    init {
        if (enabled) {
            // The renderer draws the pictures at the notifications' size.
            avatarRenderer.register(this, UiUtils.getDimensionPixelSize(R.dimen.notification_profile_size))
            disposables.addAll(
                Observable.merge(incomingTextMessageEventSource, incomingChannelMessageEventSource).subscribe { onMessage(it) },
                Observable.merge(textMessageReadEventSource, textMessageSentEventSource, conversationClearedEventSource)
                    .subscribe { removeContact(it) },
                notifier.conversationUpdates.subscribe { onConversationClosed(it) })
        }
    }

    private fun onMessage(message: ChatMessage) {
        if (!message.isIncoming()) return
        val contact = message.getContact()
        val name = contact.getName() ?: return
        val id = contact.getId()
        if (!shouldTrack(id)) return
        // A channel's texts name their author; a user's are all the user's own.
        val sender = if (contact.kind != ChatEntry.KIND_USER) message.getSenderName()?.let { StaticDisplayText(it) } else null
        val conversation = synchronized(conversations) {
            conversations.getOrPut(id) {
                Conversation(id, ArrayList(), render(contact), StaticDisplayText(ContactTileBinder.getDisplayName(contact, null)))
            }.also { it.addMessage(WrappedMessage(message, sender)) }
        }
        unread++
        publishCounts()
        notifier.addConversation(conversation)
    }

    private fun shouldTrack(name: String) = enabled && name != activeContact && !isMuted(name)

    private fun render(contact: Contact): FileNode? = avatarRenderer.render(contact, false, true, 0f, 0f)

    /**
     * The store closed the conversation (dismissed or ignored): it is no longer tracked, and an
     * ignored one (method 3) mutes its contact.
     */
    private fun onConversationClosed(conversation: Conversation) {
        val id = conversation.getConversationId()
        if (conversation.getMethod() == 3) {
            synchronized(muted) { muted.add(id) }
        }
        synchronized(conversations) {
            if (conversations[id] === conversation) {
                conversations.remove(id)
            }
        }
        publishCounts()
    }

    private fun publishCounts() {
        totalSubject.onNext(totalCount)
        unreadSubject.onNext(unread)
    }

    override val totalCount: Int
        get() = synchronized(conversations) { conversations.size }

    override val unreadCount: Int
        get() = unread

    /**
     * An incoming message notifies when the tracker is on, its contact is neither the one in view
     * nor muted.
     */
    override fun shouldNotify(message: BaseMessage): Boolean {
        return message.isIncoming() && shouldTrack(message.contact.getId())
    }

    /**
     * Closes every conversation and stops listening: the tracker is done.
     */
    override fun clear() {
        disposables.clear()
        val ids = synchronized(conversations) { conversations.keys.toList() }
        ids.forEach { removeContact(it) }
        unread = 0
        publishCounts()
    }

    override fun isMuted(contactId: String?): Boolean = synchronized(muted) { muted.contains(contactId) }

    override fun removeContact(name: String) {
        val removed = synchronized(conversations) { conversations.remove(name) } ?: return
        unread = (unread - removed.messages.size).coerceAtLeast(0)
        publishCounts()
        notifier.removeConversation(name)
    }

    override fun setActiveContact(contactId: String) {
        activeContact = contactId
        removeContact(contactId)
    }

    override fun observeUnreadCount(): Observable<Int> = unreadSubject

    override fun observeTotalCount(): Observable<Int> = totalSubject

    override fun markAllRead() {
        unread = 0
        publishCounts()
    }

    /** A contact's picture came in: its conversation shows it. */
    override fun onContactUpdate(group: FileNode, contact: Contact) {
        val conversation = synchronized(conversations) { conversations[contact.getId()] } ?: return
        conversation.contact = group
        notifier.addConversation(conversation)
    }

    /** Conversations are tracked in the foreground and the background alike. */
    override fun onStateChanged(mode: AppVisibility) {
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

    /** The selected contact is the one in view. */
    override fun onStatusChanged(oldContact: Contact?, newContact: Contact?) {
        newContact?.let { setActiveContact(it.getId()) }
    }

    override fun onEventReceived(event: Event) {
    }
}
