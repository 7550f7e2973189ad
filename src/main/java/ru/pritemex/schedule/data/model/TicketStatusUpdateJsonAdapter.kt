/*
 * Reads and writes TicketStatusUpdate as a JSON object with one key. fromJson skips unknown keys
 * and throws if status is absent or null, and toJson rejects a null value.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TicketStatusUpdateJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TicketStatusUpdate>() {
    /**
     * Index 0 here selects the branch that fills status.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "status")

    override fun toString(): String = "GeneratedJsonAdapter(TicketStatusUpdate)"

    override fun fromJson(reader: JsonReader): TicketStatusUpdate {
        var status: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null fails at once, while a missing key is caught only after
                // endObject.
                0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
            }
        }
        reader.endObject()

        return TicketStatusUpdate(
            status = status ?: throw Util.missingProperty("status", "status", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: TicketStatusUpdate?) {
        // Throws instead of writing null; wrap the adapter with nullSafe() for nullable output.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
