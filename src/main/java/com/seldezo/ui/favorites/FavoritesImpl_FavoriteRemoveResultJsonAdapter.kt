/*
 * Converts FavoritesImpl.FavoriteRemoveResult to and from a JSON object whose only known key is
 * "ts", read and written through a Long adapter from the supplied Moshi instance.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FavoritesImpl_FavoriteRemoveResultJsonAdapter(moshi: Moshi): JsonAdapter<FavoritesImpl.FavoriteRemoveResult>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ts")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "ts")

    override fun toString(): String = "GeneratedJsonAdapter(FavoritesImpl.FavoriteRemoveResult)"

    override fun fromJson(reader: JsonReader): FavoritesImpl.FavoriteRemoveResult {
        var ts: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null value for ts is an error rather than an absent value, and a later
                // duplicate ts overwrites an earlier one.
                0 -> ts = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts", reader)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object with no ts key, such as {} or one holding only unknown keys, throws a
        // missing-property error here.
        return FavoritesImpl.FavoriteRemoveResult(
            ts = ts ?: throw Util.missingProperty("ts", "ts", reader)
        )
    }

    override fun toJson(writer: JsonWriter, backend: FavoritesImpl.FavoriteRemoveResult?): Unit {
        if (backend == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Unknown keys skipped while reading are not kept, so a read-then-write round trip emits
        // only ts.
        writer.beginObject()
        writer.name("ts")
        longAdapter.toJson(writer, backend.ts)
        writer.endObject()
    }
}
