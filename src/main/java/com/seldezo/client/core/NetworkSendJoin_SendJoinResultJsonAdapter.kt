/*
 * Converts a NetworkSendJoin.SendJoinResult to and from a JSON object whose single optional key is
 * status. Unlike the command adapters, nothing here is required: an absent key and a JSON null
 * both leave status null, and unknown keys are skipped.
 */
package com.seldezo.client.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NetworkSendJoin_SendJoinResultJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkSendJoin.SendJoinResult>() {
    private val options: JsonReader.Options = JsonReader.Options.of("status")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "status")

    override fun fromJson(reader: JsonReader): NetworkSendJoin.SendJoinResult {
        reader.beginObject()
        var status: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // This branch has no null check, so a later status key, even a null one, replaces
                // an earlier one.
                0 -> status = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return NetworkSendJoin.SendJoinResult(
                status = status
        )
    }

    override fun toJson(writer: JsonWriter, value: NetworkSendJoin.SendJoinResult?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        // A null status is handed to the nullable adapter rather than left out, so the key is
        // always written.
        nullableStringAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NetworkSendJoin.SendJoinResult)"
}
