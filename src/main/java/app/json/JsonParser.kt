package app.json

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import javax.inject.Inject

/**
 * Turns the team API's JSON bodies into objects and back. A reply arrives as payload chunks, read
 * together as one UTF-8 text.
 */
class JsonParser @Inject constructor() {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun <T> toJson(value: T, type: Class<T>): String = moshi.adapter(type).toJson(value)

    /** Null for no payloads, an empty body or a body that does not parse. */
    fun <T> fromJson(payloads: Array<ByteArray>?, type: Class<T>): T? {
        if (payloads == null) return null
        val text = String(payloads.fold(ByteArray(0)) { acc, chunk -> acc + chunk }, Charsets.UTF_8)
        if (text.isBlank()) return null
        return try {
            moshi.adapter(type).lenient().fromJson(text)
        } catch (e: Exception) {
            null
        }
    }
}
