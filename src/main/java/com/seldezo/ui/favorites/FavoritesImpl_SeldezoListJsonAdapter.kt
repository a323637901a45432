/*
 * Converts FavoritesImpl.SeldezoList to and from a JSON object with "id", "ts" and an "items"
 * array of SeldezoItem, with each element handled by the adapter Moshi supplies for
 * List<FavoritesImpl.SeldezoItem>. id and ts are required and non-null. items may be absent or
 * null, and in that case it stays null in the result.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class FavoritesImpl_SeldezoListJsonAdapter(moshi: Moshi): JsonAdapter<FavoritesImpl.SeldezoList>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "ts", "items")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "ts")

    /**
     * Declared with a nullable MutableList type, so fromJson stores its result directly without a
     * null check.
     */
    private val nullableListOfSeldezoItemAdapter: JsonAdapter<MutableList<FavoritesImpl.SeldezoItem>?> = moshi.adapter(Types.newParameterizedType(List::class.java, FavoritesImpl.SeldezoItem::class.java), emptySet(), "items")

    override fun toString(): String = "GeneratedJsonAdapter(FavoritesImpl.SeldezoList)"

    override fun fromJson(reader: JsonReader): FavoritesImpl.SeldezoList {
        var id: String? = null
        var ts: Long? = null
        var items: MutableList<FavoritesImpl.SeldezoItem>? = null
        
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> ts = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ts", "ts", reader)
                // Unlike id and ts, items has no unexpectedNull check, so "items":null is
                // accepted. A later duplicate items key replaces the earlier list.
                2 -> items = nullableListOfSeldezoItemAdapter.fromJson(reader)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                
            }
        }
        reader.endObject()
        // Only id and ts can fail here; for example, {"id":"x","ts":5} yields a SeldezoList whose
        // items is null.
        return FavoritesImpl.SeldezoList(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            ts = ts ?: throw Util.missingProperty("ts", "ts", reader),
            items = items
        )
    }

    override fun toJson(writer: JsonWriter, backend: FavoritesImpl.SeldezoList?): Unit {
        if (backend == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, backend.id)
        writer.name("ts")
        longAdapter.toJson(writer, backend.ts)
        writer.name("items")
        // backend.items may be null and is passed to the list adapter unchanged.
        nullableListOfSeldezoItemAdapter.toJson(writer, backend.items)
        writer.endObject()
    }
}
