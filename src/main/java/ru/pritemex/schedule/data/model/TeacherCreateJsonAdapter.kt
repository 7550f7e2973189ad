/*
 * Reads and writes TeacherCreate as a JSON object whose single key is full_name. fromJson scans
 * every key, skips any other name and builds the object only after the whole object is consumed;
 * toJson writes the one key back.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TeacherCreateJsonAdapter(moshi: Moshi) : JsonAdapter<TeacherCreate>() {
    private val options: JsonReader.Options = JsonReader.Options.of("full_name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "fullName")

    override fun toString(): String = "GeneratedJsonAdapter(TeacherCreate)"

    override fun fromJson(reader: JsonReader): TeacherCreate {
        var fullName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null fails here with unexpectedNull, while an absent key is reported
                // after endObject by missingProperty; if full_name repeats, the last value wins.
                0 -> {
                    fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName",
                            "full_name", reader)
                }
            }
        }
        reader.endObject()
        return TeacherCreate(
                fullName = fullName ?: throw Util.missingProperty("fullName", "full_name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: TeacherCreate?) {
        // Non-null only; wrap with nullSafe() to allow null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("full_name")
        stringAdapter.toJson(writer, value_.fullName)
        writer.endObject()
    }
}
