package app.message

/**
 * Adds location data to BaseMessage; the time is in milliseconds.
 */
interface LocationMessage : BaseMessage {

    fun getLatitude(): Double
    fun getLongitude(): Double
    fun getAccuracy(): Double
    fun getZoom(): Int
    fun getPlaceName(): String
    fun getTimeMs(): Long
    fun getMapUrl(): String
}
