/*
 * Converts SubstitutionOut values to and from JSON objects with snake_case keys through Moshi.
 * fromJson walks the object key by key, matches each name against options and collects ten
 * nullable locals. It then builds the instance through the primary constructor, or, when any of
 * the four optional keys was absent, through a reflective constructor that takes a bitmask saying
 * which parameters to default. toJson writes the same ten keys in a fixed order. The three
 * delegate adapters are created once per instance and shared by fields of the same type, and the
 * reflective constructor is looked up once and cached in constructorRef.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SubstitutionOutJsonAdapter(moshi: Moshi) : JsonAdapter<SubstitutionOut>() {
    /**
     * Position in this list is the index selectName returns, so 0 is id and 9 is note; reordering
     * it without renumbering the when branches in fromJson would route values into the wrong
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "date", "group_id",
            "group_name", "period", "type", "new_subject", "new_teacher", "new_room", "note")

    /**
     * Shared by id, group_id and period; a JSON null for any of them is rejected in fromJson
     * rather than stored.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    /**
     * Shared by the required string fields date, group_name and type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "date")

    /**
     * Shared by the four optional fields new_subject, new_teacher, new_room and note, whose JSON
     * nulls are kept as Kotlin nulls.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "newSubject")

    @Volatile
    private var constructorRef: Constructor<SubstitutionOut>? = null

    override fun toString(): String = "GeneratedJsonAdapter(SubstitutionOut)"

    override fun fromJson(reader: JsonReader): SubstitutionOut {
        var id: Int? = null
        var date: String? = null
        var groupId: Int? = null
        var groupName: String? = null
        var period: Int? = null
        var type: String? = null
        var newSubject: String? = null
        var newTeacher: String? = null
        var newRoom: String? = null
        var note: String? = null
        // Starts with every bit set; bits 0x40, 0x80, 0x100 and 0x200 stand for newSubject,
        // newTeacher, newRoom and note, and a bit is cleared when its key is read, even if the
        // value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed together with their values so the reader stays
                    // aligned; a repeated known key simply overwrites the earlier value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A present but null required value fails at once with unexpectedNull, which
                    // differs from the missingProperty error raised after the loop for an absent
                    // key.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date",
                            "date", reader)
                }
                2 -> {
                    groupId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("groupId",
                            "group_id", reader)
                }
                3 -> {
                    groupName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("groupName",
                            "group_name", reader)
                }
                4 -> {
                    period = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("period",
                            "period", reader)
                }
                5 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                            "type", reader)
                }
                6 -> {
                    newSubject = nullableStringAdapter.fromJson(reader)
                    // Clearing this bit marks newSubject as supplied, so an explicit null is
                    // passed to the constructor instead of the parameter's default.
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    newTeacher = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    newRoom = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    note = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
            }
        }
        reader.endObject()
        // All four optional fields were present, so the primary constructor can be used directly
        if (mask0 == 0xfffffc3f.toInt()) {
            return SubstitutionOut(
                    id = id ?: throw Util.missingProperty("id", "id", reader),
                    date = date ?: throw Util.missingProperty("date", "date", reader),
                    groupId = groupId ?: throw Util.missingProperty("groupId", "group_id",
                            reader),
                    groupName = groupName ?: throw Util.missingProperty("groupName",
                            "group_name", reader),
                    period = period ?: throw Util.missingProperty("period", "period", reader),
                    type = type ?: throw Util.missingProperty("type", "type", reader),
                    newSubject = newSubject,
                    newTeacher = newTeacher,
                    newRoom = newRoom,
                    note = note
            )
        } else {
            // The parameter types are the ten properties followed by an Int mask and the marker
            // type; if they stop matching SubstitutionOut's declared constructor,
            // getDeclaredConstructor throws NoSuchMethodException.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = constructorRef ?:
                    SubstitutionOut::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    String::class.java, Int::class.javaPrimitiveType, String::class.java,
                    Int::class.javaPrimitiveType, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                constructorRef = it }
            // Required values are still checked for absence here; mask0 tells the constructor
            // which optional arguments to replace with defaults, and the trailing null fills the
            // marker slot.
            return localConstructor.newInstance(
                    id ?: throw Util.missingProperty("id", "id", reader),
                    date ?: throw Util.missingProperty("date", "date", reader),
                    groupId ?: throw Util.missingProperty("groupId", "group_id", reader),
                    groupName ?: throw Util.missingProperty("groupName", "group_name", reader),
                    period ?: throw Util.missingProperty("period", "period", reader),
                    type ?: throw Util.missingProperty("type", "type", reader),
                    newSubject,
                    newTeacher,
                    newRoom,
                    note,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SubstitutionOut?) {
        if (value_ == null) {
            // Only non-null values are accepted; wrapping the adapter with nullSafe() makes it
            // write JSON null instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("date")
        stringAdapter.toJson(writer, value_.date)
        writer.name("group_id")
        intAdapter.toJson(writer, value_.groupId)
        writer.name("group_name")
        stringAdapter.toJson(writer, value_.groupName)
        writer.name("period")
        intAdapter.toJson(writer, value_.period)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("new_subject")
        // The optional keys are always named; whether a null value is actually emitted follows the
        // writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.newSubject)
        writer.name("new_teacher")
        nullableStringAdapter.toJson(writer, value_.newTeacher)
        writer.name("new_room")
        nullableStringAdapter.toJson(writer, value_.newRoom)
        writer.name("note")
        nullableStringAdapter.toJson(writer, value_.note)
        writer.endObject()
    }
}
