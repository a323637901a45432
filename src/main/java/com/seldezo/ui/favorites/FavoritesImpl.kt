package com.seldezo.ui.favorites

import app.contacts.model.Contact
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import org.json.JSONObject

/**
 * The favourite users and channels, kept under "favorites" in the JSON the app saves (as
 * {timeStamp, channels, users}). The other classes are the server's list format.
 */
object FavoritesImpl {
    private const val KEY = "favorites"
    private val adapter = Moshi.Builder().build().adapter(FavoriteState::class.java)
    private var state = FavoriteState()

    val isEnabled: Boolean
        get() = true

    fun start() {
    }

    @Synchronized
    fun loadFromJson(json: JSONObject) {
        val saved = json.optJSONObject(KEY)
        state = if (saved != null) adapter.fromJson(saved.toString()) ?: FavoriteState() else FavoriteState()
    }

    @Synchronized
    fun writeToJson(json: JSONObject?) {
        json?.put(KEY, JSONObject(adapter.toJson(state)))
    }

    @Synchronized
    fun add(contact: Contact?) {
        val name = contact?.getName() ?: return
        if (find(name, contact.isGroup()) == null) {
            val entry = SeldezoFavorite(name, java.util.UUID.randomUUID().toString(), contact.isGroup())
            state = if (entry.channel) {
                state.copy(timeStamp = System.currentTimeMillis(), channels = state.channels + entry)
            } else {
                state.copy(timeStamp = System.currentTimeMillis(), users = state.users + entry)
            }
        }
    }

    @Synchronized
    fun remove(contact: Contact?) {
        val name = contact?.getName() ?: return
        val entry = find(name, contact.isGroup()) ?: return
        state = state.copy(timeStamp = System.currentTimeMillis(), channels = state.channels - entry, users = state.users - entry)
    }

    @Synchronized
    fun contains(contact: Contact?): Boolean {
        val name = contact?.getName() ?: return false
        return find(name, contact.isGroup()) != null
    }

    private fun find(name: String, channel: Boolean): SeldezoFavorite? =
        (if (channel) state.channels else state.users).firstOrNull { it.name.equals(name, ignoreCase = true) }

    @JsonClass(generateAdapter = true)
    data class FavoriteState(val timeStamp: Long = 0L, val channels: List<SeldezoFavorite> = emptyList(), val users: List<SeldezoFavorite> = emptyList())

    @JsonClass(generateAdapter = true)
    data class SeldezoFavorite(val name: String, val id: String, val channel: Boolean = false)

    @JsonClass(generateAdapter = true)
    data class SeldezoData(val name: String, val channel: Boolean = false)

    @JsonClass(generateAdapter = true)
    data class SeldezoItem(val id: String, val ts: Long, val data: SeldezoData)

    @JsonClass(generateAdapter = true)
    data class SeldezoList(val id: String, val ts: Long, val items: MutableList<SeldezoItem>?)

    @JsonClass(generateAdapter = true)
    data class FavoriteAddResult(val ts: Long, val id: String)

    @JsonClass(generateAdapter = true)
    data class FavoriteRemoveResult(val ts: Long)
}
