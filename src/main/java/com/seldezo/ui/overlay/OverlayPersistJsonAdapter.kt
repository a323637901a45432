/*
 * Converts OverlayPersist to and from JSON with Moshi, using child adapters looked up once at
 * construction. Reading records in a bit mask which defaulted properties appeared, then calls the
 * primary constructor when all did, or the cached Kotlin defaults constructor when some are
 * missing. Writing always emits all four fields.
 */
package com.seldezo.ui.overlay

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class OverlayPersistJsonAdapter(
  moshi: Moshi
) : JsonAdapter<OverlayPersist>() {
  /**
   * Name order fixes the indices selectName returns: id 0, lastX 1, lastY 2, created 3, and -1 for
   * other names.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "lastX",
      "lastY",
      "created")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "lastX")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "created")

  /**
   * Volatile so a constructor stored by one thread is seen by others.
   */
  @Volatile
  private var constructorRef: Constructor<OverlayPersist>? = null

  override fun toString(): String = buildString(47) {
    append("GeneratedJsonAdapter(").append("OverlayPersist").append(')')
  }
  
  override fun fromJson(reader: JsonReader): OverlayPersist? {
    var id: String? = null
    var lastX: Int? = 0
    var lastY: Int? = 0
    var created: Date? = null
    // All bits start set; reading lastX, lastY or created clears bit 1, 2 or 3, while bit 0 for
    // id, which has no default, stays set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown names and their values are skipped rather than rejected.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null for any property throws, since none is nullable.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> {
          lastX = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastX", "lastX", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          lastY = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastY", "lastY", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          created = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created", "created",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // every defaulted property was read, so the primary constructor can be used
    if (mask0 == 0xfffffff1.toInt()) {
      return OverlayPersist(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          lastX = lastX!!,
          lastY = lastY!!,
          created = created as Date
      )
    } else {
      // Each set bit makes the defaults constructor use that property's default instead of the
      // placeholder: with only id and lastX in the JSON, mask0 is 0xfffffffd, so lastY becomes 100
      // and created the current time.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: OverlayPersist::class.java.getDeclaredConstructor(
          String::class.java,
          Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType,
          Date::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),	// <-null check id and throw exception if that fails
          lastX,
          lastY,
          created,
          mask0,
          null
      )
    }
  }
  
  override fun toJson(writer: JsonWriter, value: OverlayPersist?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("lastX")
    intAdapter.toJson(writer, value.lastX)
    writer.name("lastY")
    intAdapter.toJson(writer, value.lastY)
    writer.name("created")
    dateAdapter.toJson(writer, value.created)
    writer.endObject()
  }
}
