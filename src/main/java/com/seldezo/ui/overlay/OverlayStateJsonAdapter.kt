/*
 * Reads and writes an OverlayState as a JSON object whose only used key is "overlays", and hands
 * the list itself to a Moshi list adapter for OverlayPersist. fromJson records in a bit mask which
 * constructor parameters it found. It then either calls the constructor directly or uses the
 * reflective default-arguments constructor. toJson always writes the overlays key, even when the
 * list is null.
 */
package com.seldezo.ui.overlay

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlin.jvm.internal.DefaultConstructorMarker
import java.lang.reflect.Constructor

public class OverlayStateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OverlayState>() {
    private val options: JsonReader.Options = JsonReader.Options.of("overlays")

    private val overlaysAdapter: JsonAdapter<List<OverlayPersist>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, OverlayPersist::class.java),
            emptySet(),
            "overlays",
        )

    @Volatile
    private var constructorRef: Constructor<OverlayState>? = null

    override fun fromJson(reader: JsonReader): OverlayState {
        var overlays: List<OverlayPersist>? = null
        // Starts as all ones, meaning every parameter still takes its default; a cleared bit marks
        // a parameter read from JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    overlays = overlaysAdapter.fromJson(reader)
                    // Clears bit 0, so -1 becomes 0xfffffffe. An explicit JSON null still counts
                    // as read and is passed on as null.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return if (mask0 == 0xfffffffe.toInt()) {
            // The defaulted parameter was read, so the constructor is called directly.
            @Suppress("UNCHECKED_CAST")
            OverlayState(
                overlays = overlays,
            )
        } else {
            // Reached only when "overlays" was absent and mask0 is still -1, so this constructor
            // applies the default. The lookup is cached in the volatile field, so later calls skip
            // reflection.
            val localConstructor = this.constructorRef ?: OverlayState::class.java.getDeclaredConstructor(
                List::class.java,
                Int::class.javaPrimitiveType,
                DefaultConstructorMarker::class.java,
            ).also {
                this.constructorRef = it
            }
            localConstructor.newInstance(
                overlays,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: OverlayState?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("overlays")
        overlaysAdapter.toJson(writer, value_.overlays)
        writer.endObject()
    }

    public override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("OverlayState").append(')')
    }
}
