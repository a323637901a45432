package app.contacts.model

import app.avatar.StoredItem
import app.crypto.Key
import app.history3.Message2
import app.message.MessageAction
import app.ui.ProxyEndpoint
import java.util.Locale
import org.json.JSONObject

/**
 * Inherits getContact, getTimestamp and toJson from ContactBase.
 */
interface Contact : ContactBase {
    val address: ProxyEndpoint?

    fun getId(): String
    fun isAvailable(): Boolean
    fun isLoaded(): Boolean
    fun isActiveNow(): Boolean
    fun isSelected(): Boolean
    fun isDeleted(): Boolean
    /**
     * The server does not know the contact (a message to it failed for good): list entries
     * (ChatEntry) count as deleted from then on; other kinds keep nothing.
     */
    fun markNotFound() {}
    fun isValid(): Boolean
    fun isHistoryOnly(): Boolean
    fun isWaiting(): Boolean
    fun isRoot(): Boolean
    fun isRemoved(): Boolean

    fun isArchived(): Boolean
    fun isTemporary(): Boolean
    fun isReady(): Boolean
    fun isEmpty(): Boolean
    fun isEmptyContact(): Boolean
    fun isInList(): Boolean
    fun isHidden(): Boolean
    fun setHidden(hidden: Boolean)
    fun isMuted(): Boolean
    /** Whether a location may be sent to the contact; a channel may forbid it. */
    fun canSendLocation(): Boolean = true
    fun isFirst(): Boolean
    fun isDirty(): Boolean
    fun isPending(): Boolean
    fun onSaved(success: Boolean): Boolean
    fun onLoaded()
    fun onClick()
    fun onReset()
    fun onStart()
    fun update()
    fun invalidate()
    fun isSynced(): Boolean
    fun isGroup(): Boolean
    fun isFrozen(): Boolean
    fun isQuiet(): Boolean
    fun isSilent(): Boolean
    fun isOpen(): Boolean
    fun isLocked(): Boolean

    val flags: Int
    fun isEditable(): Boolean

    fun isEnabled(): Boolean
    fun isVisible(): Boolean

    val messageCount: Int
    fun getType(): Int

    /**
     * The signed-in user's role in the contact (3: admin), and whether its items can be voted on.
     */
    fun getRole(): Int = 0

    fun isVotingEnabled(): Boolean = false

    /** Its messages can be rated (Channel2 answers by its settings). */
    fun isRateable(): Boolean = false
    fun getTypeName(): String
    /** The contact's kind as analytics reports it (ChatEntry gives it). */
    val label: String
    /** True for a sorted contact, which the state broadcast reports as kind 2 (ChatEntry gives it). */
    fun isSorted(): Boolean

    /**
     * Whether the contact takes pictures, from its status: 0 unknown, 1 no, 2 yes.
     */
    fun getImageMode(): Int = 0

    /**
     * Text messages can be sent to it.
     */
    fun isTextCapable(): Boolean = true

    /** The talk screen's name for isTextCapable. */
    fun supportsText(): Boolean = isTextCapable()
    fun getUpdated(): Long
    val count: Int
    fun getStatus(): Int
    fun setStatus(value: Int)
    fun getVersion(): Int
    val kind: Int
    fun getPriority(): Int
    fun getKey(): String

    fun setOnline(online: Boolean)
    fun setInList(inList: Boolean)
    fun setFlagD(flagd: Boolean)
    fun setSelected(selected: Boolean)
    fun setExpanded(expanded: Boolean)
    fun setItem(item: Message2)
    fun setPriority(priority: Int)
    fun setVersion(version: Int)
    fun setAlias(alias: String?)
    fun setLastMessage(message: ProxyEndpoint)

    val alias: String?
    fun getName(): String?
    val displayName: String
    fun getSummary(): ContactBadge

    fun refresh()
    fun clearAll()
    fun clearDraft()
    fun clearTyping()
    fun clearMessages()
    fun setMesh(mesh: Boolean): Boolean
    fun setMuted(muted: Boolean): Boolean
    val lastActivity: Long
    fun toDetails(): JSONObject
    /**
     * Restates ContactBase.toJson with the same non-null return. toDetails is a separate JSON
     * form.
     */
    override fun toJson(): JSONObject
    fun isPrivate(): Boolean
    fun isLinked(): Boolean

    fun isInRange(type: Int, max: Int): Boolean
    fun hasType(type: Int, name: String?): Boolean
    fun hasTag(name: String?): Boolean
    fun hasBadge(badge: ContactBadge): Boolean
    val badges: List<ContactAction>

    val preview: ProxyEndpoint?
    fun isEncrypted(): Boolean
    fun getDraft(): ProxyEndpoint?
    fun getHistory(): List<MessageAction>
    fun getMessages(): List<ProxyEndpoint>
    fun setMessages(messages: List<ProxyEndpoint>?)
    fun getLastMessage(): ProxyEndpoint?
    fun getUnread(): Int
    fun getLocation(): Key?
    fun setLocation(location: Key?)

    val lastSeen: Long
    fun getNote(): String?

    fun addItem(item: Message2): Boolean
    fun removeItem(item: Message2): Boolean
    fun addBadge(badge: ContactBadge)
    fun setUnread(unread: Int)
    fun addObserver(observer: ContactObserver)
    fun removeObserver(observer: ContactObserver)
    fun addCallback(callback: ContactCallback)
    fun removeCallback(callback: ContactCallback)
    fun supportsCodec(codec: Int): Boolean
    fun isOnlineNow(): Boolean
    fun isConnected(): Boolean
    /**
     * Non-null and one of three ChangeState values.
     */
    val changeState: ChangeState
    val isStarred: Boolean
    fun isFavorite(): Boolean
    fun setFavorite(favorite: Boolean)
    fun isPinned(): Boolean
    fun isDefaultContact(): Boolean
    fun isMessaging(): Boolean
    fun isTyping(): Boolean
    fun isExpanded(): Boolean
    fun isBlockingMe(): Boolean
    fun isBlockedByMe(): Boolean
    fun isRinging(): Boolean
    fun isSelectable(): Boolean
    val isGuest: Boolean
    fun isBusy(): Boolean
    fun isRecent(): Boolean

    fun getProfileInfo(): StoredItem?
    fun hasProfile(): Boolean
    /** Extra data the server gives a channel (channelinfo.ChannelExtras), null when none. */
    fun getExtraInfo(): Any?
    fun hasExtraInfo(): Boolean
    fun hasSameId(otherId: String?): Boolean
    fun matchesName(name: String?): Boolean
    fun sameAs(other: Contact?): Boolean

    /** sameAs under the name the talk menu calls. */
    fun isSameAs(other: Contact?): Boolean = sameAs(other)
    fun matchesProfile(profile: StoredItem?): Boolean
    fun matchesAccount(profile: StoredItem?): Boolean

    /**
     * Declaration order fixes ordinals, so keep it if ordinals are compared or stored.
     */
    enum class ChangeState {
        NoChange,
        ChangedPending,
        ChangedPendingAndNewPending
    }

    companion object StringComparison {
        /**
         * Nulls become "" before comparing, so compareIgnoreCase(null, "") is 0 and
         * compareIgnoreCase("B", "a") is positive.
         */
        @JvmStatic
        fun compareIgnoreCase(a: String?, b: String?): Int =
            compareBy<String?>({ it?.lowercase(Locale.ROOT) }).compare(a ?: "", b ?: "")

        /**
         * Uses the same lowercasing as compareIgnoreCase, so equality and ordering always agree.
         */
        @JvmStatic
        fun equalsIgnoreCase(a: String?, b: String?): Boolean =
            compareIgnoreCase(a, b) == 0

        /**
         * A contact from the JSON its toJson wrote (ChatEntry.fromJson); null for none.
         */
        @JvmStatic
        fun fromJson(json: JSONObject?): Contact? = app.channel.ChatEntry.fromJson(json)
    }
}
