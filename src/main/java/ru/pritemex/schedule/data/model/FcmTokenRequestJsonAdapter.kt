/*
 * Converts FcmTokenRequest to and from a JSON object with the single key "token". Reading skips
 * unknown keys and fails if token is null or absent; writing throws on a null request and
 * otherwise emits just that key.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FcmTokenRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FcmTokenRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  /**
   * Capacity 37 equals the length of "GeneratedJsonAdapter(FcmTokenRequest)".
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("FcmTokenRequest").append(')')
    }

  override fun fromJson(reader: JsonReader): FcmTokenRequest {
    var token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
              reader)
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // The elvis throws missingProperty when the object never contained "token"; a JSON null has
    // already failed in the loop with unexpectedNull.
    return FcmTokenRequest(
      token = token ?: throw Util.missingProperty("token", "token", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: FcmTokenRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.endObject()
  }
}
