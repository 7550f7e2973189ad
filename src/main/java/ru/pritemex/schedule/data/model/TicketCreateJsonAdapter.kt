/*
 * Serializes TicketCreate to and from a JSON object with keys kind and message, both required
 * strings, and one string adapter serves both fields. fromJson accepts the keys in any order,
 * skips others and rejects JSON nulls as soon as they are read. It reports a missing key only
 * after the object has been fully consumed. toJson writes kind, then message.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TicketCreateJsonAdapter(moshi: Moshi) : JsonAdapter<TicketCreate>() {
    private val options: JsonReader.Options = JsonReader.Options.of("kind", "message")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "kind")

    override fun toString(): String = "GeneratedJsonAdapter(TicketCreate)"

    override fun fromJson(reader: JsonReader): TicketCreate {
        var kind: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName yields 0 for kind, 1 for message and -1 for any other name; for
            // {"message":"m"} the loop ends with kind still null and missingProperty is thrown for
            // kind.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    kind = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("kind",
                            "kind", reader)
                }
                1 -> {
                    message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
                            "message", reader)
                }
            }
        }
        reader.endObject()
        return TicketCreate(
                kind = kind ?: throw Util.missingProperty("kind", "kind", reader),
                message = message ?: throw Util.missingProperty("message", "message", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: TicketCreate?) {
        // Null values are refused; nullSafe() is needed to write them.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("kind")
        stringAdapter.toJson(writer, value_.kind)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
