/*
 * Converts TeacherOut to and from a JSON object with keys id and full_name. fromJson reads the
 * keys in any order into nullable locals and skips unknown ones. After endObject it requires both
 * keys to have appeared before calling the constructor. toJson always writes id first, then
 * full_name.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TeacherOutJsonAdapter(moshi: Moshi) : JsonAdapter<TeacherOut>() {
    /**
     * Index 0 is id and index 1 is full_name, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "full_name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "fullName")

    override fun toString(): String = "GeneratedJsonAdapter(TeacherOut)"

    override fun fromJson(reader: JsonReader): TeacherOut {
        var id: Int? = null
        var fullName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For input {"id": 3, "extra": 1, "full_name": "A"}, selectName returns 0, -1, 1, so
            // extra is skipped and TeacherOut(3, "A") results.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null id is rejected here rather than left for the
                    // missing-property check.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName",
                            "full_name", reader)
                }
            }
        }
        reader.endObject()
        return TeacherOut(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                fullName = fullName ?: throw Util.missingProperty("fullName", "full_name",
                        reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: TeacherOut?) {
        // Null input throws instead of writing JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("full_name")
        stringAdapter.toJson(writer, value_.fullName)
        writer.endObject()
    }
}
