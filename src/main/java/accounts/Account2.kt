/*
 * Declares what an account object supports: login, identity and server getters, status flags, JSON
 * load, restore and export, cloning, and comparison with other accounts. Only four members have
 * bodies, and each of those only delegates to another member. Every other member must be supplied
 * by an implementation.
 */
package accounts

import app.avatar.StoredItem
import app.contacts.model.Contact
import app.contacts.model.ContactList
import org.json.JSONObject
import app.settings2.SettingEntry
import app.ui.AccountSettings

interface Account2 {
    /**
     * All three arguments are nullable, so each implementation decides what a missing URL,
     * username or password means for the Boolean it returns.
     */
    fun login(
        networkUrl: String?,
        username: String?,
        password: String?,
    ): Boolean

    fun getVerified(): Boolean
    fun getServer(): ContactList
    fun getStatus(): Int
    fun getExtras(): JSONObject?
    fun getProfile(): StoredItem
    fun getProfileInfo(): StoredItem = getProfile()
    fun getDisplayName(): String?
    fun isMuted(): Boolean
    fun setFavorite(enabled: Boolean)
    fun getBoolState(): SettingEntry<Boolean>
    fun getLastSeen(): Long
    fun getHost(): String
    fun getUsername(): String
    fun getNickname(): String?
    fun getContact(
        contactName: String,
        contactChannel: Boolean,
    ): Contact?

    fun getSettings(): JSONObject?
    fun getCustomStatus(): String?
    fun isLinkedTo(accountId: String?): Boolean
    fun isSynced(): Boolean
    fun isReady(): Boolean
    fun getServiceType(): ServiceKind
    fun getAvatarUrl(): String
    /**
     * isEnterprise returns this result and isManaged returns isEnterprise, so overriding only
     * isBlocked changes all three.
     */
    fun isBlocked(): Boolean
    /** An account of a work (custom) network: isBlocked under the name ContactList reads. */
    fun isEnterprise(): Boolean = isBlocked()
    /** A managed account (of a work network, as the session's isManaged): it cannot be removed here. */
    fun isManaged(): Boolean = isEnterprise()
    fun getToken(): String
    fun getServerUrl(): String
    fun updateState(
        name: String,
        priceGain: Boolean,
        ts: Long,
        depth: Int,
    )

    fun isEnabled(): Boolean
    /**
     * isValid returns this unless an implementation overrides it.
     */
    fun isLoggedIn(): Boolean
    /** Has a username: isLoggedIn under the name ContactList reads. */
    fun isValid(): Boolean = isLoggedIn()
    fun getId(): String

    fun isActive(): Boolean
    fun getSession(): AccountSettings
    fun getListener(): StreamListener?
    fun restoreFromJson(json: JSONObject?)
    fun clone(): Account2
    fun isOnline(): Boolean
    fun isRegistered(): Boolean
    fun isConnected(): Boolean
    fun isRelatedTo(account: Account2?): Boolean
    fun isSameAs(
        account: Account2?,
    ): Boolean

    fun matchesServer(networkUrl: String?, username: String?): Boolean
    fun loadFromJson(json: JSONObject?)
    /**
     * Returns a non-null JSONObject, whereas loadFromJson and restoreFromJson both accept null.
     */
    fun toJson(): JSONObject
}
