/*
 * Reads and writes a NetworkFavoriteAdd.SeldezoThing as a JSON object with name and channel, using
 * a bit mask to track whether channel was present. When channel was read, the object is built with
 * the ordinary constructor. Otherwise the adapter calls the constructor variant that takes the
 * mask, so the class supplies its own default. That constructor is looked up by reflection once
 * and then cached.
 */
package com.seldezo.client.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Maps a SeldezoThing. "name" is required. "channel" is optional; when absent, the constructor's own
 * default applies.
 */
class NetworkFavoriteAdd_SeldezoThingJsonAdapter(moshi: Moshi) : JsonAdapter<NetworkFavoriteAdd.SeldezoThing>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "channel")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "channel")

    @Volatile
    private var constructorRef: Constructor<NetworkFavoriteAdd.SeldezoThing>? = null

    override fun fromJson(reader: JsonReader): NetworkFavoriteAdd.SeldezoThing {
        // All bits start set, and each cleared bit marks a parameter given explicitly; bit value 2
        // stands for channel.
        var _mask0 = -1
        reader.beginObject()
        var name: String? = null
        // When channel is absent, this false is still passed, but the set mask bit tells the
        // constructor to use its own default instead.
        var channel: Boolean = false
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                1 -> {
                    channel = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channel", "channel", reader)
                    _mask0 = _mask0 and 2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: -1 with bit value 2 cleared is 0xFFFFFFFD, so this branch runs exactly when
        // channel was in the JSON.
        if (_mask0 == 0xFFFFFFFD.toInt()) {
            return NetworkFavoriteAdd.SeldezoThing(
                    name = name ?: throw Util.missingProperty("name", "name", reader),
                    channel = channel
            )
        } else {
            // Defaulted params in use
            val localConstructor: Constructor<NetworkFavoriteAdd.SeldezoThing> = this.constructorRef ?:
                    NetworkFavoriteAdd.SeldezoThing::class.java.getDeclaredConstructor(String::class.java,
                    Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // The trailing null fills the marker parameter of that constructor.
            val instance = localConstructor.newInstance(
                    name ?: throw Util.missingProperty("name", "name", reader),
                    channel,
                    _mask0,
                    null
            )
            return instance
        }
    }

    override fun toJson(writer: JsonWriter, value: NetworkFavoriteAdd.SeldezoThing?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("channel")
        booleanAdapter.toJson(writer, value.channel)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NetworkFavoriteAdd.SeldezoThing)"
}
