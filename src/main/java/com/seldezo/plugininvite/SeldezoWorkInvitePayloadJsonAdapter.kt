/*
 * Moshi adapter that reads and writes SeldezoWorkInvitePayload as a flat JSON object. fromJson
 * collects fields by name into locals and then constructs the payload. It fails when a required
 * string is null or absent. toJson writes all five fields in a fixed order through the payload's
 * getters.
 */
package com.seldezo.plugininvite

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

class SeldezoWorkInvitePayloadJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SeldezoWorkInvitePayload>() {
  /**
   * The name order fixes the indices that selectName returns: 0 for username through 4 for email,
   * and -1 for anything else.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("username", "network",
      "fullName", "phone", "email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "username")

  /**
   * Used for the two optional fields, whose values may be null or missing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "phone")

  override fun fromJson(reader: JsonReader): SeldezoWorkInvitePayload {
    var username: String? = null
    var network: String? = null
    var fullName: String? = null
    var phone: String? = null
    var email: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated name overwrites the earlier value, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> {
          username = stringAdapter.fromJson(reader)
          // An explicit null for a required field fails here, naming the field and the reader
          // path.
          if (username == null) throw Util.unexpectedNull("username", "username",
              reader)
        }
        1 -> {
          network = stringAdapter.fromJson(reader)
          if (network == null) throw Util.unexpectedNull("network", "network",
              reader)
        }
        2 -> {
          fullName = stringAdapter.fromJson(reader)
          if (fullName == null) throw Util.unexpectedNull("fullName", "fullName",
              reader)
        }
        3 -> phone = nullableStringAdapter.fromJson(reader)
        4 -> email = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required field that never appeared fails here, while an absent phone or email stays null.
    return SeldezoWorkInvitePayload(
        username = username ?: throw Util.missingProperty("username", "username",
        reader),
        network = network ?: throw Util.missingProperty("network", "network",
        reader),
        fullName = fullName ?: throw Util.missingProperty("fullName", "fullName",
        reader),
        phone = phone,
        email = email
        )
  }

  override fun toJson(writer: JsonWriter, value: SeldezoWorkInvitePayload?) {
    // Null payloads are rejected; nullSafe() is the way to write a null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("username")
    stringAdapter.toJson(writer, value.getUsername())
    writer.name("network")
    stringAdapter.toJson(writer, value.getNetwork())
    writer.name("fullName")
    // The full name comes from getPhoneNumber(), which returns the payload's fullName field.
    stringAdapter.toJson(writer, value.getPhoneNumber())
    writer.name("phone")
    nullableStringAdapter.toJson(writer, value.getCountryCode())
    writer.name("email")
    nullableStringAdapter.toJson(writer, value.getErrorMessage())
    writer.endObject()
  }

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("SeldezoWorkInvitePayload").append(')') }
}
