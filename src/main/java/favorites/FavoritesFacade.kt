/*
 * Presents the favorites API as a single object that forwards every call, and the isEnabled read,
 * unchanged to FavoritesImpl without adding state or checks.
 */
package favorites

import app.contacts.model.Contact
import com.seldezo.ui.favorites.FavoritesImpl
import org.json.JSONException
import org.json.JSONObject

/** A wrapper class for the internal favorites implementation. */
object FavoritesFacade : FavoritesApi {
    @Throws(JSONException::class)
    override fun loadFromJson(json: JSONObject) = impl.loadFromJson(json)

    @Throws(JSONException::class)
    override fun writeToJson(json: JSONObject?) = impl.writeToJson(json)

    override fun add(contact: Contact?) = impl.add(contact)

    override fun remove(contact: Contact?) = impl.remove(contact)

    override fun contains(contact: Contact?) = impl.contains(contact)

    override fun start() = impl.start()

    override val isEnabled
        get() = impl.isEnabled

    /**
     * Every override delegates through this reference, so changing it changes the behavior of all
     * members together.
     */
    private val impl = FavoritesImpl
}
