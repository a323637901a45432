package app.contacts.model

import app.channel.LinkedChatItem
import app.channel.NameComparator
import app.channel.NamedUser
import app.channel.RoledUser
import app.core.BaseComparator
import org.json.JSONObject

interface ChannelUser {
    fun getName(): String?
    val nick: String?
    val avatar: String?
    val profile: GroupInfo?
    val owner: ChannelUser
    /**
     * Every RoleFlag mask fits in the low nine bits of this Int, the highest being 0x100.
     */
    val roleBits: Int
    val status: Int
    val isOnline: Boolean
    val isAdmin: Boolean
    val isOwner: Boolean
    val isTrusted: Boolean
    val isModerator: Boolean
    val isBlocked: Boolean
    val isMuted: Boolean
    val title: String?
    /**
     * The name the channel's user list is hashed with.
     */
    val displayName: String?
    fun toJson(): JSONObject

    fun hasName(name: String?): Boolean
    fun hasRoleFlag(role: RoleFlag): Boolean
    fun hasRoleFlagSet(role: RoleFlag): Boolean

    /**
     * Moderator, admin or owner: such a user speaks in a moderated channel without waiting.
     */
    fun isPrivileged(): Boolean

    /**
     * The author is in this channel itself, not in a cross-linked channel of another company.
     */
    fun isDirect(): Boolean = profile == null

    /**
     * Builds the app's channel users: named, with roles, or linked to another company's channel.
     */
    companion object FACTORY {
        @JvmStatic
        fun createRegularUser(name: String?, fullName: String?): NamedUser = object : NamedUser(name, fullName) {}

        /** The record of a user known by name only (contacts.ContactRecord.fromName). */
        @JvmStatic
        fun fromName(name: String?): ChannelUser = createRegularUser(name, null)

        @JvmStatic
        fun createUserWithDisplayName(name: String?, displayName: String?): NamedUser = createRegularUser(name, displayName)

        @JvmStatic
        fun create(name: String?, fullName: String?, roles: Int): RoledUser = object : RoledUser(name, fullName, roles) {}

        @JvmStatic
        fun createUserWithRoles(name: String?, fullName: String?, roles: Int): RoledUser = create(name, fullName, roles)

        /**
         * A user whose message came over a cross-link: link is the other company's channel and
         * originalSender the sender's name there.
         */
        @JvmStatic
        fun createAuthor(name: String?, fullName: String?, roles: Int, count: Int, link: GroupInfo?, originalSender: String?): LinkedChatItem =
            object : LinkedChatItem(name, fullName, roles, count, link, originalSender) {}

        /**
         * The order a channel's user list keeps: by name, case ignored (names and users mix).
         */
        @JvmStatic
        fun userComparator(): BaseComparator = NameComparator.INSTANCE

        /**
         * Tests of a rank, the RoleFlag bits a channel's user list gives each user.
         */
        @JvmStatic
        fun isOwner(rank: Int): Boolean = (rank and RoleFlag.ROLE_OWNER.mask) != 0

        @JvmStatic
        fun isAdministrator(rank: Int): Boolean = (rank and RoleFlag.ROLE_ADMIN.mask) != 0

        @JvmStatic
        fun isModerator(rank: Int): Boolean = (rank and RoleFlag.ROLE_MODER.mask) != 0

        @JvmStatic
        fun isTrusted(rank: Int): Boolean = (rank and RoleFlag.ROLE_TRUST.mask) != 0

        /**
         * The owner's rank is protected: no one can take a role from the channel's owner.
         */
        @JvmStatic
        fun isSquelched(rank: Int): Boolean = isOwner(rank)

        /**
         * The rank with the added roles' bits set and the removed ones' cleared; a null list
         * changes nothing.
         */
        @JvmStatic
        fun applyRoleChanges(rank: Int, add: List<RoleFlag>?, remove: List<RoleFlag>?): Int {
            var result = rank
            add?.forEach { result = result or it.mask }
            remove?.forEach { result = result and it.mask.inv() }
            return result
        }

        @JvmStatic
        fun createFullUser(name: String?, fullName: String?, roles: Int, count: Int, link: GroupInfo?, originalSender: String?): LinkedChatItem =
            createAuthor(name, fullName, roles, count, link, originalSender)
    }
}
