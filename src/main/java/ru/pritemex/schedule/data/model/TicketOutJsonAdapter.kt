/*
 * Reads and writes TicketOut as a JSON object, one field at a time. fromJson walks the object's
 * keys and matches each one against options by its position. It parses each value into a local
 * variable and builds the TicketOut at the end, throwing if a required field is missing or null.
 * toJson writes all seven keys in a fixed order. The int and string sub-adapters are fetched from
 * Moshi once, at construction, and several fields share them.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TicketOutJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TicketOut>() {
    /**
     * The position of each name is the index that selectName returns, so the branches in fromJson
     * depend on this exact order; for example, created_by_id is 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "kind",
        "status",
        "message",
        "created_by_id",
        "created_by_name",
        "created_at",
    )

    /**
     * Serves both id and created_by_id.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(),
        "id",
    )

    /**
     * Shared by kind, status, message and created_at, all of which reject JSON null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "kind")

    /**
     * Accepts JSON null and is used only for created_by_name.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "createdByName",
    )

    override fun toString(): String = "GeneratedJsonAdapter(TicketOut)"

    override fun fromJson(reader: JsonReader): TicketOut {
        // Each local starts as null, so after the loop null means the key never appeared. A
        // repeated key overwrites the earlier value.
        var id: Int? = null
        var kind: String? = null
        var status: String? = null
        var message: String? = null
        var createdById: Int? = null
        var createdByName: String? = null
        var hasCreatedByName = false
        var createdAt: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // A key not listed in options is dropped along with its value, so unknown keys
                    // never make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a required field fails here with unexpectedNull. This
                // is separate from the missingProperty error raised later for an absent key.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> kind = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("kind", "kind", reader)
                2 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                3 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
                4 -> createdById = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdById", "created_by_id", reader)
                // The flag records that the key was seen, but an absent key and a null value both
                // end up as null.
                5 -> {
                    createdByName = nullableStringAdapter.fromJson(reader)
                    hasCreatedByName = true
                }
                6 -> createdAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "created_at", reader)
            }
        }
        reader.endObject()

        // Required fields are checked only after the whole object has been consumed. For example,
        // {"id":1} fails on kind, the first missing field in argument order.
        return TicketOut(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            kind = kind ?: throw Util.missingProperty("kind", "kind", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            message = message ?: throw Util.missingProperty("message", "message", reader),
            createdById = createdById ?: throw Util.missingProperty("createdById", "created_by_id", reader),
            createdByName = if (hasCreatedByName) createdByName else null,
            createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: TicketOut?) {
        // This adapter cannot write null; callers that need nullable output must wrap it with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in a fixed order whatever the input order was. A null created_by_name
        // goes through the nullable adapter, and the writer's serializeNulls setting decides
        // whether that pair is emitted.
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("kind")
        stringAdapter.toJson(writer, value.kind)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("created_by_id")
        intAdapter.toJson(writer, value.createdById)
        writer.name("created_by_name")
        nullableStringAdapter.toJson(writer, value.createdByName)
        writer.name("created_at")
        stringAdapter.toJson(writer, value.createdAt)
        writer.endObject()
    }
}
