/*
 * Maps a NetworkSendJoin.SendJoinCommand to and from a JSON object holding two required strings,
 * command and name, both handled by one String adapter. fromJson fills locals as keys arrive and
 * ignores unknown keys. It constructs the command after endObject only if both keys were present
 * and non-null. toJson writes command and then name.
 */
package com.seldezo.client.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NetworkSendJoin_SendJoinCommandJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkSendJoin.SendJoinCommand>() {
    private val options: JsonReader.Options = JsonReader.Options.of("command", "name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "command")

    override fun fromJson(reader: JsonReader): NetworkSendJoin.SendJoinCommand {
        reader.beginObject()
        var command: String? = null
        var name: String? = null
        while (reader.hasNext()) {
            // Index 0 is command and 1 is name, matching the order in options, and -1 means no
            // match.
            when (reader.selectName(options)) {
                0 -> {
                    command = stringAdapter.fromJson(reader)
                    // A JSON null for a required string is rejected at once, whereas a missing key
                    // is only detected once the loop ends.
                    if (command == null) {
                        throw Util.unexpectedNull("command", "command", reader)
                    }
                }
                1 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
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
        return NetworkSendJoin.SendJoinCommand(
                command = command ?: throw Util.missingProperty("command", "command", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: NetworkSendJoin.SendJoinCommand?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("command")
        stringAdapter.toJson(writer, value.command)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NetworkSendJoin.SendJoinCommand)"
}
