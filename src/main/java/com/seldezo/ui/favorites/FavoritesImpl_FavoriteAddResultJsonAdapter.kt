/*
 * Converts FavoritesImpl.FavoriteAddResult to and from a JSON object with the keys "ts" and "id".
 * The values are handled by Long and String adapters obtained from the Moshi instance passed to
 * the constructor. When reading, keys may come in any order and unknown keys are skipped. Both
 * keys must be present with non-null values.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FavoritesImpl_FavoriteAddResultJsonAdapter(moshi: Moshi): JsonAdapter<FavoritesImpl.FavoriteAddResult>() {
    /**
     * selectName returns 0 for "ts", 1 for "id" and -1 for any other key, which matches the
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ts", "id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "ts")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    override fun toString(): String = "GeneratedJsonAdapter(FavoritesImpl.FavoriteAddResult)"

    override fun fromJson(reader: JsonReader): FavoritesImpl.FavoriteAddResult {
        var ts: Long? = null
        var id: String? = null
        
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value, and an explicit JSON null throws a
                // JsonDataException instead of leaving the field unset.
                0 -> ts = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts", reader)
                1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the object is only detected here, after endObject, as a
        // missing-property error; for example, {"id":"a"} fails on ts.
        return FavoritesImpl.FavoriteAddResult(
            ts = ts ?: throw Util.missingProperty("ts", "ts", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, backend: FavoritesImpl.FavoriteAddResult?): Unit {
        if (backend == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("ts")
        longAdapter.toJson(writer, backend.ts)
        writer.name("id")
        stringAdapter.toJson(writer, backend.id)
        writer.endObject()
    }
}
