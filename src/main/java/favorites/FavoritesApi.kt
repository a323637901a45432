package favorites

import app.contacts.model.Contact
import org.json.JSONException
import org.json.JSONObject

/**
 * Contact arguments and the json passed to writeToJson are nullable. How null is treated is left
 * to each implementation.
 */
interface FavoritesApi {
    /** Loads favorites from the provided json. */
    @Throws(JSONException::class)
    fun loadFromJson(json: JSONObject)

    /** Adds favorites to the provided json. */
    @Throws(JSONException::class)
    fun writeToJson(json: JSONObject?)

    /** Adds contact to favorites. */
    fun add(contact: Contact?)

    /** Removes contact from favorites. */
    fun remove(contact: Contact?)

    /** Checks whether a contact is in favorites. */
    fun contains(contact: Contact?): Boolean

    /** Starts favorites support. */
    fun start()

    /** Checks whether favorites support is enabled. */
    val isEnabled: Boolean
}
