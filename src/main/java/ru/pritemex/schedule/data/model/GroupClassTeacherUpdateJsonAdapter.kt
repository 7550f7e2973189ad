/*
 * Converts GroupClassTeacherUpdate to and from JSON under the key class_teacher_id, treating the
 * id as nullable on both the read and the write path.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GroupClassTeacherUpdateJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GroupClassTeacherUpdate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("class_teacher_id")

  /**
   * The boxed Integer type lets this delegate return and accept null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "classTeacherId")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("GroupClassTeacherUpdate").append(')')
    }

  override fun fromJson(reader: JsonReader): GroupClassTeacherUpdate {
    var classTeacherId: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // There is no null check here, so a JSON null and a missing key both leave
          // classTeacherId null and cannot be told apart after parsing.
          classTeacherId = nullableIntAdapter.fromJson(reader)
        }
        else -> {
        }
      }
    }
    reader.endObject()
    return GroupClassTeacherUpdate(
      classTeacherId = classTeacherId
    )
  }

  override fun toJson(writer: JsonWriter, value_: GroupClassTeacherUpdate?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("class_teacher_id")
    // Whether a null id appears as an explicit null or the key is dropped depends on the writer's
    // serializeNulls setting.
    nullableIntAdapter.toJson(writer, value_.classTeacherId)
    writer.endObject()
  }
}
