/*
 * Converts BrandOut to and from a JSON object with the keys logo_url and updated_at. fromJson
 * reads the keys in any order and records in a bit mask whether the optional one appeared. That
 * mask then picks either the plain constructor or a cached reflective one that fills defaults.
 * toJson writes both keys back in a fixed order.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class BrandOutJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BrandOut>() {
  /**
   * Positions here are what selectName returns, so they must match the when branches: 0 is
   * logo_url and 1 is updated_at.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("logo_url", "updated_at")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "logoUrl")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "updatedAt")

  @Volatile
  private var constructorRef: Constructor<BrandOut>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("BrandOut").append(')')
    }

  override fun fromJson(reader: JsonReader): BrandOut {
    var logoUrl: String? = null
    var updatedAt: String? = null
    // Starting at -1 sets every bit, so every defaultable parameter counts as missing; bit 1 is
    // cleared once updated_at is read, even when its value is an explicit null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null logo_url fails here with unexpectedNull, while an absent key fails
        // later with missingProperty.
        0 -> {
          // logoUrl
          logoUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("logoUrl",
              "logo_url", reader)
        }
        1 -> {
          // updatedAt
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This holds only when updated_at was seen, so no default is needed and the ordinary
    // constructor runs.
    if (mask0 == 0xfffffffd.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return BrandOut(
        logoUrl = logoUrl ?: throw Util.missingProperty("logoUrl", "logo_url", reader),
        updatedAt = updatedAt
      )
    } else {
      // Otherwise bit 1 is still set (for example, the mask is -1), and the mask plus the null
      // marker tell the constructor which parameters take their defaults.
      @Suppress("UNCHECKED_CAST") 
      val localConstructor: Constructor<BrandOut> = this.constructorRef ?:
          BrandOut::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
        logoUrl ?: throw Util.missingProperty("logoUrl", "logo_url", reader),
        updatedAt,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: BrandOut?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("logo_url")
    stringAdapter.toJson(writer, value_.logoUrl)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
