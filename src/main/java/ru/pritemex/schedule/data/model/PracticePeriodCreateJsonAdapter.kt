/*
 * Converts PracticePeriodCreate to and from a JSON object with snake_case keys. fromJson accepts
 * the keys in any order and hands each value to a per-type adapter. It then calls the plain
 * constructor when note was read, and otherwise a reflective constructor that fills in defaults.
 * toJson writes all four keys in a fixed order. The only state kept between calls is the cached
 * reflective constructor.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PracticePeriodCreateJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PracticePeriodCreate>() {
  /**
   * selectName returns an index into this list, so the when branches 0 to 3 in fromJson depend on
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("group_id", "start_date",
      "end_date", "note")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "groupId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "startDate")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "note")

  @Volatile
  private var constructorRef: Constructor<PracticePeriodCreate>? = null

  /**
   * The capacity of 42 is the exact length of the result: 21 characters of prefix, 20 of type name
   * and 1 closing parenthesis.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("PracticePeriodCreate").append(')') }

  override fun fromJson(reader: JsonReader): PracticePeriodCreate {
    var groupId: Int? = null
    var startDate: String? = null
    var endDate: String? = null
    var note: String? = null
    // Each set bit marks a constructor parameter that should take its default. Reading note clears
    // bit 3 (0x8).
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null fails here at once, while an absent key fails only after
          // endObject. A repeated key keeps its last value.
          groupId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("groupId", "group_id",
              reader)
        }
        1 -> {
          startDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startDate",
              "start_date", reader)
        }
        2 -> {
          endDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endDate",
              "end_date", reader)
        }
        3 -> {
          note = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The two are equal only when note was read, because -1 and 0x8.inv() gives 0xfffffff7.
    if (mask0 == 0xfffffff7.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return PracticePeriodCreate(
        groupId = groupId ?: throw Util.missingProperty("groupId", "group_id", reader),
        startDate = startDate ?: throw Util.missingProperty("startDate", "start_date", reader),
        endDate = endDate ?: throw Util.missingProperty("endDate", "end_date", reader),
        note = note,
      )
    } else {
      // Note was absent, so the mask is still -1. This constructor takes the mask plus a marker
      // argument and uses the set note bit to apply the declared default.
      val localConstructor: Constructor<PracticePeriodCreate> = this.constructorRef ?:
          PracticePeriodCreate::class.java.getDeclaredConstructor(Int::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          groupId ?: throw Util.missingProperty("groupId", "group_id", reader),
          startDate ?: throw Util.missingProperty("startDate", "start_date", reader),
          endDate ?: throw Util.missingProperty("endDate", "end_date", reader),
          note,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PracticePeriodCreate?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("group_id")
    intAdapter.toJson(writer, value_.groupId)
    writer.name("start_date")
    stringAdapter.toJson(writer, value_.startDate)
    writer.name("end_date")
    stringAdapter.toJson(writer, value_.endDate)
    writer.name("note")
    // Whether a null note is actually emitted depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.note)
    writer.endObject()
  }
}
