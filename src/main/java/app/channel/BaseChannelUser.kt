/*
 * Models a channel member identified only by its name. equals, compareTo and hasName all go
 * through one shared comparator, and the hash code is constant to match. Roles are a bit set read
 * from roleBits. addRole and removeRole compute a new set and pass it to setRoles, which
 * subclasses must supply because the base bits are fixed at zero. The companion factories choose
 * the subclass from the fields that are present.
 */
package app.channel

import androidx.annotation.CallSuper
import app.contacts.model.ChannelUser
import app.contacts.model.GroupInfo
import app.contacts.model.RoleFlag
import org.json.JSONException
import org.json.JSONObject

open class BaseChannelUser protected constructor(name: String?) : ChannelUser, Comparable<BaseChannelUser> {
    private var name: String? = name

    protected constructor() : this(null)


    final override fun getName(): String? {
        return this.name
    }

    /**
     * Optional type tag; when a subclass returns non-null, toJson writes it under "t".
     */
    protected open val extraJsonName: String?
        get() = null

    protected fun setName(name: String?) {
        this.name = name
    }

    override val roleBits: Int
        get() = 0

    override val status: Int
        get() = 0

    open val nickname: String?
        get() = null

    open val fullName: String?
        get() = null

    open val groupInfo: GroupInfo?
        get() = null

    open val id: String?
        get() = this.name

    override val nick: String?
        get() = nickname

    override val avatar: String?
        get() = null

    override val profile: GroupInfo?
        get() = groupInfo

    /**
     * A copy of this user.
     */
    override val owner: ChannelUser
        get() = copy()

    /**
     * The base status is always 0, so a plain BaseChannelUser reads as offline unless a subclass
     * overrides status.
     */
    override val isOnline: Boolean
        get() = status != 0

    override val isBlocked: Boolean
        get() = false

    override val title: String?
        get() = null

    /**
     * The base throws. Any subclass whose roleBits can become non-zero must override this, since
     * addRole and removeRole call it whenever the bits change.
     */
    open fun setRoles(roleBits: Int) {
        throw  RuntimeException("ChannelUser.setRoles() not implemented")
    }

    /**
     * Keeps only the name, so a subclass without its own copy loses nick, roles and status; owner
     * returns this copy.
     */
    open fun copy(): ChannelUser {
        return BaseChannelUser(this.name)
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        // A JSONException is swallowed, so the result may hold only the keys written before the
        // failure.
        try {
            json.put("n", this.name)
            val extra = extraJsonName
            if (extra != null) {
                json.put("t", extra)
            }
        } catch (ignored: JSONException) {
        }
        return json
    }

    override fun isPrivileged(): Boolean {
        // Same mask as hasAnyModRole; unlike isTrusted, ROLE_TRUST alone does not count.
        return (this.roleBits and (RoleFlag.ROLE_MODER.mask or RoleFlag.ROLE_ADMIN.mask or RoleFlag.ROLE_OWNER.mask)) != 0
    }

    final override val isTrusted: Boolean
        get() = hasTrustOrModRole(this.roleBits)

    fun isDispatcher(): Boolean {
        return (this.roleBits and RoleFlag.ROLE_DISPATCHER.mask) != 0
    }

    final override val isModerator: Boolean
        get() = (this.roleBits and RoleFlag.ROLE_MODER.mask) != 0

    final override val isMuted: Boolean
        get() = (this.roleBits and RoleFlag.ROLE_MUTED.mask) != 0

    final override val isOwner: Boolean
        get() = (this.roleBits and RoleFlag.ROLE_OWNER.mask) != 0

    /**
     * After merging, precedence rules apply in order. Owner drops muted, admin drops moderator and
     * muted, and moderator drops admin and muted. The admin rule runs first, so a set holding both
     * keeps admin. Example: adding ROLE_MODER to an admin leaves admin only, equal to the old
     * bits, so false is returned and setRoles is not called. On the base class any real change
     * throws from setRoles.
     */
    fun addRole(role: RoleFlag): Boolean {
        val moderFlag = RoleFlag.ROLE_MODER
        val muteFlag = RoleFlag.ROLE_MUTED
        val current = this.roleBits
        var result = role.mask or current
        if ((RoleFlag.ROLE_OWNER.mask and result) != 0) {
            result = result and muteFlag.mask.inv()
        }
        val adminFlag = RoleFlag.ROLE_ADMIN
        if ((adminFlag.mask and result) != 0) {
            result = result and (moderFlag.mask or muteFlag.mask).inv()
        }
        if ((moderFlag.mask and result) != 0) {
            result = result and (adminFlag.mask or muteFlag.mask).inv()
        }
        return if (result != this.roleBits) {
            setRoles(result)
            true
        } else {
            false
        }
    }

    /**
     * Clears the role's bits with no precedence rules. Removing an absent role returns false
     * without calling setRoles; on the base class every call does this, since its bits are zero.
     */
    fun removeRole(role: RoleFlag): Boolean {
        val current = this.roleBits
        val result = role.mask.inv() and current
        return if (result != this.roleBits) {
            setRoles(result)
            true
        } else {
            false
        }
    }

    final override val isAdmin: Boolean
        get() = (this.roleBits and RoleFlag.ROLE_ADMIN.mask) != 0

    /**
     * Adds the role, as addRole does.
     */
    final override fun hasRoleFlagSet(role: RoleFlag): Boolean {
        return addRole(role)
    }

    /**
     * Removes the role, as removeRole does.
     */
    final override fun hasRoleFlag(role: RoleFlag): Boolean {
        return removeRole(role)
    }

    final override fun compareTo(other: BaseChannelUser): Int {
        return comparator.compare(this, other)
    }

    /**
     * Here the comparator receives a raw name string, so it has to accept a String as well as
     * users.
     */
    final override fun hasName(name: String?): Boolean {
        return comparator.compare(this, name) == 0
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        // Any non-null object goes to the comparator, so the result for a non-user argument
        // depends on how the comparator handles it.
        return (other != null
                && comparator.compare(this, other) == 0)
    }

    // Equality comes from the comparator, so every user shares one hash code.
    override fun hashCode(): Int {
        return 0
    }

    final override fun toString(): String {
        return if (this.name.isNullOrEmpty()) "<no user>" else this.name!!
    }

    /**
     * A null name gives the text "null" followed by the tab, from Kotlin string concatenation.
     */
    override val displayName: String?
        get() = this.name + "\t"

    companion object {
        private var userComparator: Comparator<Any?>? = null

        @JvmStatic
        val comparator: Comparator<Any?>
            get() {
                // Fetched once and kept in userComparator; every later read returns the cached
                // instance.
                val cached: Comparator<Any?>? = userComparator
                if (cached != null) {
                    return cached
                }
                val result: Comparator<Any?> = NameComparator.INSTANCE
                userComparator = NameComparator.INSTANCE
                return result
            }

        @JvmStatic
        fun createUser(nick: String?): BaseChannelUser? {
            return if (nick.isNullOrEmpty()) null else BaseChannelUser(nick)
        }

        @JvmStatic
        fun createUserWithDetails(
            user: String?,
            bot: String?,
            userProfile: String?,
            imageName: String?,
            userProfileThumbPrint: String?
        ): BaseChannelUser? {
            // An empty user gives null. A non-empty profile selects LinkedChatItem; otherwise the
            // result is a RoledUser with zero role bits.
            return if (user.isNullOrEmpty()) null else if (!userProfile.isNullOrEmpty()) LinkedChatItem(
                user,
                bot,
                userProfile,
                imageName,
                userProfileThumbPrint
            ) else RoledUser(user, bot, 0)
        }

        @JvmStatic
        fun createUserWithRole(name: String?, nick: String?, roleBits: Int): BaseChannelUser? {
            return if (name.isNullOrEmpty()) null else RoledUser(name, nick, roleBits)
        }

        @JvmStatic
        fun createRegularUser(name: String?, nick: String?): BaseChannelUser? {
            // An empty name gives null. Without a nick a plain BaseChannelUser is returned;
            // otherwise NamedUser carries the nick.
            if (name.isNullOrEmpty()) {
                return null
            }
            if (nick.isNullOrEmpty()) {
                return BaseChannelUser(name)
            }
            return NamedUser(name, nick)
        }

        @JvmStatic
        fun createFullUser(
            name: String?,
            bot: String?,
            roleBits: Int,
            status: Int,
            user: GroupInfo?,
            profile: String?
        ): BaseChannelUser {
            // Unlike the other factories, this never returns null and does not check the name.
            return LinkedChatItem(name, bot, roleBits, status, user, profile)
        }

        @JvmStatic
        fun applyRoleChanges(roleBits: Int, toSet: List<RoleFlag>?, toClear: List<RoleFlag>?): Int {
            val moderFlag = RoleFlag.ROLE_MODER
            val muteFlag = RoleFlag.ROLE_MUTED
            var result = roleBits
            if (toSet != null) {
                for (r in toSet) {
                    result = result or r.mask
                }
                if ((result and RoleFlag.ROLE_OWNER.mask) != 0) {
                    result = result and muteFlag.mask.inv()
                }
                if ((result and RoleFlag.ROLE_ADMIN.mask) != 0) {
                    result = result and (muteFlag.mask or moderFlag.mask).inv()
                }
                if ((result and moderFlag.mask) != 0) {
                    result = result and (muteFlag.mask or RoleFlag.ROLE_ADMIN.mask).inv()
                }
            }
            if (toClear != null) for (r in toClear) {
                result = result and r.mask.inv()
            }
            return result
        }

        @JvmStatic
        fun isSameUser(a: ChannelUser?, b: ChannelUser?): Boolean {
            // Two nulls count as the same user, and a single null never does; otherwise equals
            // decides through the comparator.
            return if (a != null) (b != null && a == b) else b == null
        }

        @JvmStatic
        fun isAdminRole(roleBits: Int): Boolean {
            return (roleBits and RoleFlag.ROLE_ADMIN.mask) != 0
        }

        @JvmStatic
        fun isOwnerRole(roleBits: Int): Boolean {
            return (roleBits and RoleFlag.ROLE_OWNER.mask) != 0
        }

        @JvmStatic
        fun isModeratorRole(roleBits: Int): Boolean {
            return (roleBits and RoleFlag.ROLE_MODER.mask) != 0
        }

        @JvmStatic
        fun hasTrustOrModRole(roleBits: Int): Boolean {
            // Wider than hasAnyModRole: ROLE_TRUST alone also qualifies.
            return (roleBits and (RoleFlag.ROLE_TRUST.mask or RoleFlag.ROLE_MODER.mask or RoleFlag.ROLE_ADMIN.mask or RoleFlag.ROLE_OWNER.mask)) != 0
        }

        @JvmStatic
        fun hasAnyModRole(roleBits: Int): Boolean {
            return (roleBits and (RoleFlag.ROLE_MODER.mask or RoleFlag.ROLE_ADMIN.mask or RoleFlag.ROLE_OWNER.mask)) != 0
        }
    }
}
