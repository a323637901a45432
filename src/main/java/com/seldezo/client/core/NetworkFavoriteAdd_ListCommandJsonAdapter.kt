/*
 * Converts a NetworkFavoriteAdd.ListCommand to and from a JSON object with the keys command, id
 * and data. The nested data object is handed to the SeldezoThing adapter obtained from Moshi.
 * fromJson collects each known key into a local and skips unknown keys. It builds the command only
 * after the object closes, so every key must appear and none may be JSON null. toJson writes the
 * three keys in a fixed order.
 */
package com.seldezo.client.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NetworkFavoriteAdd_ListCommandJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkFavoriteAdd.ListCommand>() {
    /**
     * selectName returns the position of a matched key in this list, so the order here fixes the
     * branch numbers below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("command", "id", "data")

    /**
     * One String adapter serves both command and id.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "command")

    private val seldezoThingAdapter: JsonAdapter<NetworkFavoriteAdd.SeldezoThing> = moshi.adapter(NetworkFavoriteAdd.SeldezoThing::class.java, emptySet(), "data")

    override fun fromJson(reader: JsonReader): NetworkFavoriteAdd.ListCommand {
        var command: String? = null
        var id: String? = null
        var dataVal: NetworkFavoriteAdd.SeldezoThing? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, so only the last one read is kept.
            when (reader.selectName(options)) {
                0 -> {
                    command = stringAdapter.fromJson(reader)
                    if (command == null) {
                        throw Util.unexpectedNull("command", "command", reader)
                    }
                }
                1 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                2 -> {
                    dataVal = seldezoThingAdapter.fromJson(reader)
                    if (dataVal == null) {
                        throw Util.unexpectedNull("data_", "data", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the object leaves its local null, and that raises a missing-property
        // error here rather than inside the loop.
        return NetworkFavoriteAdd.ListCommand(
                command = command ?: throw Util.missingProperty("command", "command", reader),
                id = id ?: throw Util.missingProperty("id", "id", reader),
                data = dataVal ?: throw Util.missingProperty("data_", "data", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: NetworkFavoriteAdd.ListCommand?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("command")
        stringAdapter.toJson(writer, value.command)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("data")
        seldezoThingAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NetworkFavoriteAdd.ListCommand)"
}
