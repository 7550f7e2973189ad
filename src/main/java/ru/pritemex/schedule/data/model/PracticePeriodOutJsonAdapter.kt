/*
 * Reads and writes PracticePeriodOut as a JSON object of seven snake_case keys. fromJson collects
 * each known key through a shared adapter for its type and skips unknown keys. It tracks in a bit
 * mask which of the two optional strings were seen. If both were seen it calls the plain
 * constructor; otherwise it uses a reflective constructor that applies the declared null defaults.
 * toJson writes every key in the same order as the options list.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PracticePeriodOutJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PracticePeriodOut>() {
  /**
   * The when branches 0 to 6 follow this order, so adding or moving a name requires renumbering
   * them.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "group_id", "group_name",
      "start_date", "end_date", "note", "class_teacher_name")

  /**
   * One adapter is shared by id and groupId, and stringAdapter serves the three required strings.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "groupName")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "note")

  @Volatile
  private var constructorRef: Constructor<PracticePeriodOut>? = null

  /**
   * The capacity of 39 matches the output length: 21 + 17 + 1 characters.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PracticePeriodOut").append(')') }

  override fun fromJson(reader: JsonReader): PracticePeriodOut {
    var id: Int? = null
    var groupId: Int? = null
    var groupName: String? = null
    var startDate: String? = null
    var endDate: String? = null
    var note: String? = null
    var classTeacherName: String? = null
    // Starts with all bits set. Bit 5 (0x20) stands for note and bit 6 (0x40) for
    // classTeacherName, and each is cleared once its key is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A null value for a required key fails immediately with the JSON key name. A missing
          // key is reported only after the whole object has been read.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          groupId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("groupId", "group_id",
              reader)
        }
        2 -> {
          groupName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("groupName",
              "group_name", reader)
        }
        3 -> {
          startDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startDate",
              "start_date", reader)
        }
        4 -> {
          endDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endDate",
              "end_date", reader)
        }
        5 -> {
          note = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }
        // A JSON null here is kept as null and still clears the bit, the same as a supplied value.
        6 -> {
          classTeacherName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff9f is -1 with both bits cleared, so this holds only when both optional keys
    // appeared. If only note appeared, the mask is 0xffffffbf and the reflective branch runs.
    if (mask0 == 0xffffff9f.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return PracticePeriodOut(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        groupId = groupId ?: throw Util.missingProperty("groupId", "group_id", reader),
        groupName = groupName ?: throw Util.missingProperty("groupName", "group_name", reader),
        startDate = startDate ?: throw Util.missingProperty("startDate", "start_date", reader),
        endDate = endDate ?: throw Util.missingProperty("endDate", "end_date", reader),
        note = note,
        classTeacherName = classTeacherName,
      )
    } else {
      // The signature is the seven parameter types followed by the int mask and the marker class.
      // A mismatch here would make getDeclaredConstructor throw.
      val localConstructor: Constructor<PracticePeriodOut> = this.constructorRef ?:
          PracticePeriodOut::class.java.getDeclaredConstructor(Int::class.java, Int::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The still-set bit 6 in mask0 makes classTeacherName take its declared null default.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          groupId ?: throw Util.missingProperty("groupId", "group_id", reader),
          groupName ?: throw Util.missingProperty("groupName", "group_name", reader),
          startDate ?: throw Util.missingProperty("startDate", "start_date", reader),
          endDate ?: throw Util.missingProperty("endDate", "end_date", reader),
          note,
          classTeacherName,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PracticePeriodOut?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("group_id")
    intAdapter.toJson(writer, value_.groupId)
    writer.name("group_name")
    stringAdapter.toJson(writer, value_.groupName)
    writer.name("start_date")
    stringAdapter.toJson(writer, value_.startDate)
    writer.name("end_date")
    stringAdapter.toJson(writer, value_.endDate)
    writer.name("note")
    nullableStringAdapter.toJson(writer, value_.note)
    writer.name("class_teacher_name")
    // Both optional keys are always named. With serializeNulls off, Moshi drops null values
    // together with their names.
    nullableStringAdapter.toJson(writer, value_.classTeacherName)
    writer.endObject()
  }
}
