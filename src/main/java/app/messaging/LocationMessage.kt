/*
 * Wraps an already-parsed base message and adds location fields read from the same JSON object.
 * Every BaseMessage member is forwarded to the wrapped source, by delegation or by the explicit
 * overrides, except maxSize, which is fixed. LocationParser builds that source with
 * MediaMessage.MediaMessageParser before reading coordinates, accuracy, ids and recipient count.
 */
package app.messaging

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import org.json.JSONObject

class LocationMessage(
    private val source: app.message.BaseMessage,
    override val latitude: Double,
    override val longitude: Double,
    override val timestamp: Long,
    override val rid: Long,
    override val reverseGeocodedLocation: String,
    override val accuracy: Double,
    override val emergencyId: String,
    override val recipients: Int
) : app.message.BaseMessage by source, app.message.LocationMessage {
    override val priority: Int
        get() = source.priority

    /**
     * Fixed at 512, unlike the other members, which come from the wrapped source.
     */
    override val maxSize: Int
        get() = 512

    override val time: Long
        get() = source.time

    override val contact: Contact
        get() = source.contact

    override val background: Boolean
        get() = source.background

    override val messageId: String?
        get() = source.messageId

    override val user: ChannelUser?
        get() = source.user

    override val displayName: String?
        get() = source.displayName

    /**
     * Falls back to an empty string when the wrapped message carries no media data.
     */
    val text: String
        get() = source.mediaData ?: ""

    override val sentTime: Long
        get() = source.sentTime

    override val isOutgoing: Boolean
        get() = source.isOutgoing

    class LocationParser : app.message.MessageParser<app.message.LocationMessage> {
        override fun parse(
            json: JSONObject,
            contact: Contact,
            user: ChannelUser?,
            outgoing: Boolean
        ): app.message.LocationMessage {
            // A missing key yields 0.0, because optDouble's fallback is optInt on the same key,
            // which itself defaults to 0.
            val latitude = json.optDouble("latitude", json.optInt("latitude", 0).toDouble())
            val longitude = json.optDouble("longitude", json.optInt("longitude", 0).toDouble())
            // pid wins; only a missing or zero pid falls back to timestamp, so
            // {"pid":0,"timestamp":42} gives 42.
            val timestamp = json.optLong("pid").let { if (it == 0L) json.optLong("timestamp") else it }
            val rid = json.optLong("rid")
            val reverseGeocodedLocation = json.optString("rgl")
            val accuracy = json.optDouble("acc", json.optInt("acc", 0).toDouble())
            val emergencyID = json.optString("emergency_id")
            val recipients = json.optInt("recipients", 0)
            // The parsed media message becomes the delegate that supplies the inherited members.
            val size = MediaMessage.MediaMessageParser().parse(json, contact, user, outgoing)
            return LocationMessage(size, latitude, longitude, timestamp, rid, reverseGeocodedLocation, accuracy, emergencyID, recipients)
        }
    }
}
