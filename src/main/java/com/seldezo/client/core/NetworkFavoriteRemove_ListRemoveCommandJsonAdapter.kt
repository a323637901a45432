/*
 * Converts a NetworkFavoriteRemove.ListRemoveCommand to and from a JSON object with command, id
 * and items. items is a JSON array of strings, read through a List<String> adapter that Moshi
 * builds from a parameterized type. Parsing gathers each key into a nullable local and skips
 * unrecognized keys. After the object ends, all three keys must have been seen, or a
 * missing-property error is thrown. Writing emits all three keys in the same order every time.
 */
package com.seldezo.client.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NetworkFavoriteRemove_ListRemoveCommandJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkFavoriteRemove.ListRemoveCommand>() {
    private val options: JsonReader.Options = JsonReader.Options.of("command", "id", "items")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "command")

    /**
     * Types.newParameterizedType keeps the String element type, so Moshi resolves a list adapter
     * that reads each array element with its String handling.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "items")

    override fun fromJson(reader: JsonReader): NetworkFavoriteRemove.ListRemoveCommand {
        var command: String? = null
        var id: String? = null
        var items: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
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
                    items = listOfStringAdapter.fromJson(reader)
                    // An explicit JSON null for items throws here, while an empty array is
                    // accepted and yields an empty list.
                    if (items == null) {
                        throw Util.unexpectedNull("items", "items", reader)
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
        return NetworkFavoriteRemove.ListRemoveCommand(
                command = command ?: throw Util.missingProperty("command", "command", reader),
                id = id ?: throw Util.missingProperty("id", "id", reader),
                items = items ?: throw Util.missingProperty("items", "items", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: NetworkFavoriteRemove.ListRemoveCommand?) {
        // A null command is refused; callers that need null output must wrap this adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("command")
        stringAdapter.toJson(writer, value.command)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("items")
        listOfStringAdapter.toJson(writer, value.items)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NetworkFavoriteRemove.ListRemoveCommand)"
}
