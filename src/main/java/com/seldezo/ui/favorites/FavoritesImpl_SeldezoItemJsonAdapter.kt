/*
 * Converts FavoritesImpl.SeldezoItem to and from a JSON object with "id", "ts" and a nested "data"
 * object. Each value goes through its own adapter. data is handled by a SeldezoData adapter
 * obtained from the Moshi instance, so the nested object follows whatever rules that adapter
 * enforces. All three keys are required and none may be null.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FavoritesImpl_SeldezoItemJsonAdapter(moshi: Moshi): JsonAdapter<FavoritesImpl.SeldezoItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "ts", "data")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "ts")

    /**
     * Looked up once at construction, and the same instance serves every fromJson and toJson call.
     */
    private val seldezoDataAdapter: JsonAdapter<FavoritesImpl.SeldezoData> = moshi.adapter(FavoritesImpl.SeldezoData::class.java, emptySet(), "data")

    override fun toString(): String = "GeneratedJsonAdapter(FavoritesImpl.SeldezoItem)"

    override fun fromJson(reader: JsonReader): FavoritesImpl.SeldezoItem {
        var id: String? = null
        var ts: Long? = null
        var data: FavoritesImpl.SeldezoData? = null
        
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> ts = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts", reader)
                // The error names the property data_ but the JSON key data, so messages differ
                // from the key seen in the payload.
                2 -> data = seldezoDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data", reader)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked in the order id, ts, data, so the first absent key is the one
        // reported; for example, {} fails on id.
        return FavoritesImpl.SeldezoItem(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            ts = ts ?: throw Util.missingProperty("ts", "ts", reader),
            data = data ?: throw Util.missingProperty("data_", "data", reader)
        )
    }

    override fun toJson(writer: JsonWriter, backend: FavoritesImpl.SeldezoItem?): Unit {
        if (backend == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, backend.id)
        writer.name("ts")
        longAdapter.toJson(writer, backend.ts)
        writer.name("data")
        // "data" is written as a nested object by the SeldezoData adapter, which always writes both
        // "name" and "channel".
        seldezoDataAdapter.toJson(writer, backend.data)
        writer.endObject()
    }
}
