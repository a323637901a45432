/*
 * Converts FavoritesImpl.SeldezoFavorite to and from a JSON object with "name", "id" and
 * "channel", with one String adapter serving both name and id. name and id must be present and
 * non-null. channel is optional, and when it is absent, construction goes through a cached
 * reflective default-arguments constructor so the class's default for channel is used.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FavoritesImpl_SeldezoFavoriteJsonAdapter(moshi: Moshi): JsonAdapter<FavoritesImpl.SeldezoFavorite>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "id", "channel")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "channel")

    /**
     * Volatile cache of the reflective constructor; a race on first use only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<FavoritesImpl.SeldezoFavorite>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FavoritesImpl.SeldezoFavorite)"

    override fun fromJson(reader: JsonReader): FavoritesImpl.SeldezoFavorite {
        var name: String? = null
        var id: String? = null
        var channel: Boolean? = false

        reader.beginObject()
        // Only channel, at option index 2, has a bit, and and -5 clears bit 2.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                // id reuses the String adapter created for name, so it reads any JSON string and
                // rejects null.
                1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                2 -> {
                    channel = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channel", "channel", reader)
                    mask = mask and -5
                }
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -5 means channel was read. For example, {"name":"n","id":"1"} keeps mask at -1 and takes
        // the reflective branch, where the false placeholder is replaced by the default.
        return if (mask == -5) {
            FavoritesImpl.SeldezoFavorite(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                id = id ?: throw Util.missingProperty("id", "id", reader),
                channel = channel!!
            )
        } else {
            val localConstructor: Constructor<FavoritesImpl.SeldezoFavorite> = constructorRef ?: FavoritesImpl.SeldezoFavorite::class.java.getDeclaredConstructor(String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this@FavoritesImpl_SeldezoFavoriteJsonAdapter.constructorRef = it
            }
            // name and id are validated before newInstance in the same order as in the other
            // branch, so a missing name is reported before a missing id.
            localConstructor.newInstance(name ?: throw Util.missingProperty("name", "name", reader), id ?: throw Util.missingProperty("id", "id", reader), channel, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, backend: FavoritesImpl.SeldezoFavorite?): Unit {
        if (backend == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, backend.name)
        writer.name("id")
        stringAdapter.toJson(writer, backend.id)
        writer.name("channel")
        booleanAdapter.toJson(writer, backend.channel)
        writer.endObject()
    }
}
