package app.contacts.model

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
    fun toJson(): JSONObject

    fun hasName(name: String?): Boolean
    fun hasRoleFlag(role: RoleFlag): Boolean
    fun hasRoleFlagSet(role: RoleFlag): Boolean
}
