/*
 * Converts BroadcastRequest to and from a JSON object with the keys title, body and audience.
 * title and body are required and must not be null. audience may be absent, and a bit mask records
 * whether it was read. That mask decides between calling the constructor directly and calling a
 * cached reflective constructor that fills the default. toJson writes all three keys in a fixed
 * order.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class BroadcastRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BroadcastRequest>() {
  /**
   * Positions 0, 1 and 2 are the selectName results that the when branches below test.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("title", "body", "audience")

  /**
   * One String adapter serves all three fields, since none of them may be null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  @Volatile
  private var constructorRef: Constructor<BroadcastRequest>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("BroadcastRequest").append(')')
    }

  override fun fromJson(reader: JsonReader): BroadcastRequest {
    var title: String? = null
    var body: String? = null
    var audience: String? = null
    // Bit 2 stands for audience; starting at -1 marks it as missing until it is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // title
          title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
        }
        1 -> {
          // body
          body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
              reader)
        }
        // An explicit null audience is rejected with unexpectedNull rather than replaced by the
        // default.
        2 -> {
          // audience
          audience = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("audience",
              "audience", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This holds only when audience was read, so the cast to String succeeds and no default is
    // needed.
    if (mask0 == 0xfffffffb.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return BroadcastRequest(
        title = title ?: throw Util.missingProperty("title", "title", reader),
        body = body ?: throw Util.missingProperty("body", "body", reader),
        audience = audience as String
      )
    } else {
      // For {"title":"A","body":"B"} the mask stays -1, so bit 2 is set and the constructor
      // supplies audience as "all".
      @Suppress("UNCHECKED_CAST") 
      val localConstructor: Constructor<BroadcastRequest> = this.constructorRef ?:
          BroadcastRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        title ?: throw Util.missingProperty("title", "title", reader),
        body ?: throw Util.missingProperty("body", "body", reader),
        audience,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: BroadcastRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("body")
    stringAdapter.toJson(writer, value_.body)
    writer.name("audience")
    stringAdapter.toJson(writer, value_.audience)
    writer.endObject()
  }
}
