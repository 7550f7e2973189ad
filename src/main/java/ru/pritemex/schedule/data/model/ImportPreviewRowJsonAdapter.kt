/*
 * Converts an ImportPreviewRow to and from a JSON object with seven keys. fromJson reads the
 * object once, matches each name against the options table and stores it in a local holder. It
 * then builds the row with the plain constructor when every optional key appeared, or with the
 * cached synthetic defaults constructor otherwise. toJson writes the same keys in the same order
 * through the three delegate adapters.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ImportPreviewRowJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ImportPreviewRow>() {
  /**
   * The position of each name is the index selectName returns, so the when branches 0 to 6 and
   * mask bits 3 to 6 rely on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("group", "period", "type",
      "subject", "teacher", "room", "note")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "group")

  /**
   * Period is read as a non-null Int, so a JSON null there raises unexpectedNull before any
   * constructor runs.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "period")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "subject")

  /**
   * Holds the reflective constructor after the first lookup; concurrent first calls may each look
   * it up before one reference is stored.
   */
  @Volatile
  private var constructorRef: Constructor<ImportPreviewRow>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ImportPreviewRow").append(')') }

  override fun fromJson(reader: JsonReader): ImportPreviewRow {
    var group: String? = null
    var period: Int? = null
    var type: String? = null
    var subject: String? = null
    var teacher: String? = null
    var room: String? = null
    var note: String? = null
    // A set bit n means constructor parameter n was not seen in the JSON; only bits 3 to 6, for
    // subject, teacher, room and note, are ever cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          group = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("group", "group",
              reader)
        }
        1 -> {
          period = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("period", "period",
              reader)
        }
        2 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        }
        3 -> {
          subject = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so an explicit null is passed on
          // instead of the parameter default.
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          teacher = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          room = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          note = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff87 is -1 with bits 3 to 6 cleared, meaning all four optional keys appeared. If only
    // note is absent, mask0 ends as 0xffffffc7, and the else branch runs so that note gets its
    // default.
    if (mask0 == 0xffffff87.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ImportPreviewRow(
        group = group ?: throw Util.missingProperty("group", "group", reader),
        period = period ?: throw Util.missingProperty("period", "period", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        subject = subject,
        teacher = teacher,
        room = room,
        note = note
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ImportPreviewRow> = this.constructorRef ?:
          ImportPreviewRow::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // After the seven values come the mask, which tells the constructor which parameters to
      // replace with defaults, and a null marker; a missing group, period or type still throws
      // missingProperty.
      return localConstructor.newInstance(
          group ?: throw Util.missingProperty("group", "group", reader),
          period ?: throw Util.missingProperty("period", "period", reader),
          type ?: throw Util.missingProperty("type", "type", reader),
          subject,
          teacher,
          room,
          note,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, `value_`: ImportPreviewRow?) {
    if (`value_` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("group")
    stringAdapter.toJson(writer, `value_`.group)
    writer.name("period")
    intAdapter.toJson(writer, `value_`.period)
    writer.name("type")
    stringAdapter.toJson(writer, `value_`.type)
    writer.name("subject")
    nullableStringAdapter.toJson(writer, `value_`.subject)
    writer.name("teacher")
    nullableStringAdapter.toJson(writer, `value_`.teacher)
    writer.name("room")
    nullableStringAdapter.toJson(writer, `value_`.room)
    writer.name("note")
    nullableStringAdapter.toJson(writer, `value_`.note)
    writer.endObject()
  }
}
