/*
 * Converts FavoritesImpl.SeldezoData to and from a JSON object with "name" and "channel". name is
 * required. channel may be omitted, and in that case fromJson builds the object through the
 * reflective default-arguments constructor cached in constructorRef, so the class's default for
 * channel applies.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FavoritesImpl_SeldezoDataJsonAdapter(moshi: Moshi): JsonAdapter<FavoritesImpl.SeldezoData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "channel")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "channel")

    @Volatile
    private var constructorRef: Constructor<FavoritesImpl.SeldezoData>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FavoritesImpl.SeldezoData)"

    override fun fromJson(reader: JsonReader): FavoritesImpl.SeldezoData {
        var name: String? = null
        // false is only a placeholder for the primitive boolean parameter. When channel is absent,
        // mask bit 1 stays set and the constructor substitutes the declared default.
        var channel: Boolean? = false

        reader.beginObject()
        // Only channel owns a bit (bit 1, cleared by and -3). name has no bit because it has no
        // default and is checked explicitly instead.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> {
                    channel = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channel", "channel", reader)
                    mask = mask and -3
                }
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                
            }
        }
        reader.endObject()
        // -3 means channel was read. For example, {"name":"a"} leaves mask at -1 and goes to the
        // else branch, while {"name":"a","channel":true} leaves -3.
        if (mask == -3) {
            return FavoritesImpl.SeldezoData(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                channel = channel!!
            )
        } else {
            val localConstructor: Constructor<FavoritesImpl.SeldezoData> = constructorRef ?: FavoritesImpl.SeldezoData::class.java.getDeclaredConstructor(String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this@FavoritesImpl_SeldezoDataJsonAdapter.constructorRef = it
            }
            // name is still checked before the reflective call, so a missing name throws a
            // missing-property error on both branches.
            return localConstructor.newInstance(name ?: throw Util.missingProperty("name", "name", reader), channel, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, backend: FavoritesImpl.SeldezoData?): Unit {
        if (backend == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, backend.name)
        writer.name("channel")
        booleanAdapter.toJson(writer, backend.channel)
        writer.endObject()
    }
}
