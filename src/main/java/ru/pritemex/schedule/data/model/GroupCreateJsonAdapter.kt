/*
 * Converts GroupCreate to and from a JSON object whose only recognised key is "name", which must
 * hold a non-null string. Other keys are skipped when reading, and writing emits only name.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GroupCreateJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GroupCreate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Capacity 33 equals the length of "GeneratedJsonAdapter(GroupCreate)".
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("GroupCreate").append(')')
    }

  override fun fromJson(reader: JsonReader): GroupCreate {
    var name: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null fails here with unexpectedNull; an absent name fails only at construction
          // below with missingProperty.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        else -> {
        }
      }
    }
    reader.endObject()
    return GroupCreate(
      name = name ?: throw Util.missingProperty("name", "name", reader)
    )
  }

  /**
   * A null GroupCreate throws instead of writing JSON null; wrap with nullSafe() to allow it.
   */
  override fun toJson(writer: JsonWriter, value_: GroupCreate?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
