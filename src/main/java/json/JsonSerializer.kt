package json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.Date

/**
 * Turns the app's stored state objects into JSON text and back through their Moshi adapters.
 * Dates are stored as milliseconds since the epoch.
 */
object JsonSerializer {
    private val moshi: Moshi = Moshi.Builder().add(Date::class.java, DateAdapter().nullSafe()).build()

    @Throws(JsonException::class)
    fun <T> toJson(value: T, type: Class<T>): String = moshi.adapter(type).toJson(value)

    /** Null for the JSON null; text that does not fit the type throws JsonException. */
    @Throws(JsonException::class)
    fun <T> fromJson(json: String, type: Class<T>): T? {
        try {
            return moshi.adapter(type).fromJson(json)
        } catch (e: IOException) {
            throw JsonException(e)
        } catch (e: JsonDataException) {
            throw JsonException(e)
        }
    }

    private class DateAdapter : JsonAdapter<Date>() {
        override fun fromJson(reader: JsonReader): Date = Date(reader.nextLong())

        override fun toJson(writer: JsonWriter, value: Date?) {
            writer.value(value?.time)
        }
    }
}
