/*
 * Converts MessageOut to and from a JSON object with a single required string key, message. Other
 * keys are skipped when reading.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantExplicitType")
class MessageOutJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MessageOut>() {
    private val options: Options = Options.of("message")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "message")

    override fun toString(): String = "GeneratedJsonAdapter(MessageOut)"

    /**
     * If message appears twice, the last value wins. A JSON null throws via unexpectedNull, and a
     * missing key throws via missingProperty once the object is closed.
     */
    override fun fromJson(reader: JsonReader): MessageOut {
        var message: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    message =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("message", "message", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return MessageOut(
            message = message ?: throw Util.missingProperty("message", "message", reader),
        )
    }

    /**
     * Writes exactly one key, so any extra keys skipped during reading are not reproduced.
     */
    override fun toJson(
        writer: JsonWriter,
        value: MessageOut?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
