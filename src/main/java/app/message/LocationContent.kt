package app.message

/**
 * A location message: the position, its accuracy in meters, the place name the sender's device
 * resolved it to, and the emergency it belongs to ("" when none).
 */
interface LocationContent : BaseMessage {
    val latitude: Double
    val longitude: Double
    val rid: Long
    val reverseGeocodedLocation: String
    val accuracy: Double
    val emergencyId: String
    val recipients: Int
    /** The history kind code of a location (512). */
    val maxSize: Int
}
