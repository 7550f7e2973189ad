/*
 * Converts LessonSlotOut values to and from JSON objects whose snake_case keys are matched by
 * their position in a fixed Options table. fromJson reads keys in any order into nullable locals
 * and clears one bit in mask0 for each optional key it sees. When every optional key appeared it
 * calls the plain constructor; otherwise it calls a default-argument constructor found by
 * reflection and cached in constructorRef. toJson writes all ten keys in one fixed order.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantExplicitType")
class LessonSlotOutJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LessonSlotOut>() {
    /**
     * selectName returns a key's position in this list, so the when branches in fromJson must
     * follow this order; reordering the list without renumbering them would store values in the
     * wrong fields.
     */
    private val options: Options =
        Options.of(
            "period",
            "subject",
            "teacher",
            "room",
            "group",
            "is_substituted",
            "is_cancelled",
            "note",
            "original_subject",
            "original_teacher",
        )
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "period")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "subject")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "room")
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "isSubstituted")

    /**
     * fromJson fills this on first use; two threads racing may both look the constructor up, but
     * each stores the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<LessonSlotOut>? = null

    override fun toString(): String = "GeneratedJsonAdapter(LessonSlotOut)"

    override fun fromJson(reader: JsonReader): LessonSlotOut {
        // The two flags start as false, but those values only reach the constructor with their
        // mask bits still set, which makes it use the declared defaults instead.
        var period: Int? = null
        var subject: String? = null
        var teacher: String? = null
        var room: String? = null
        var group: String? = null
        var isSubstituted: Boolean? = false
        var isCancelled: Boolean? = false
        var note: String? = null
        var originalSubject: String? = null
        var originalTeacher: String? = null
        // Starts with every bit set. Bit i matches constructor parameter i, and a bit still set
        // tells the synthetic constructor to use that parameter's default.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for period, subject or teacher throws here via
                // unexpectedNull. An absent key is reported only after the loop, by
                // missingProperty. A repeated key simply overwrites the earlier value.
                0 ->
                    period =
                        intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("period", "period", reader)
                1 ->
                    subject =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subject", "subject", reader)
                2 ->
                    teacher =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("teacher", "teacher", reader)
                3 -> {
                    room = nullableStringAdapter.fromJson(reader)
                    // Bit 3 is room's index. Clearing it marks room as given even when the JSON
                    // value is null, so a null here replaces the default instead of falling back
                    // to it.
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    group = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    isSubstituted =
                        booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("isSubstituted", "is_substituted", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    isCancelled =
                        booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("isCancelled", "is_cancelled", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    note = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    originalSubject = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    originalTeacher = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                -1 -> {
                    // A key not in options is skipped together with its whole value, including
                    // nested objects or arrays.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Every property with a default value was present, so the primary constructor can be used directly.
        if (mask0 == -1017) {
            return LessonSlotOut(
                period = period ?: throw Util.missingProperty("period", "period", reader),
                subject = subject ?: throw Util.missingProperty("subject", "subject", reader),
                teacher = teacher ?: throw Util.missingProperty("teacher", "teacher", reader),
                room = room,
                group = group,
                isSubstituted = isSubstituted!!,
                isCancelled = isCancelled!!,
                note = note,
                originalSubject = originalSubject,
                originalTeacher = originalTeacher,
            )
        }

        // The ten declared parameter types are followed by the Int bitmask and the marker type
        // that Kotlin's synthetic default-argument constructor takes.
        val localConstructor = constructorRef
            ?: LessonSlotOut::class.java
                .getDeclaredConstructor(
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
        // Required values are checked again here, and the trailing null fills the marker
        // parameter.
        val instance =
            localConstructor.newInstance(
                period ?: throw Util.missingProperty("period", "period", reader),
                subject ?: throw Util.missingProperty("subject", "subject", reader),
                teacher ?: throw Util.missingProperty("teacher", "teacher", reader),
                room,
                group,
                isSubstituted,
                isCancelled,
                note,
                originalSubject,
                originalTeacher,
                mask0,
                null,
            )

        return instance
    }

    override fun toJson(
        writer: JsonWriter,
        value: LessonSlotOut?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("period")
        intAdapter.toJson(writer, value.period)

        writer.name("subject")
        stringAdapter.toJson(writer, value.subject)

        writer.name("teacher")
        stringAdapter.toJson(writer, value.teacher)

        // A null room, and each later nullable string, goes to the writer as nullValue, so the
        // writer's serializeNulls setting decides whether the key appears in the output.
        writer.name("room")
        nullableStringAdapter.toJson(writer, value.room)

        writer.name("group")
        nullableStringAdapter.toJson(writer, value.group)

        writer.name("is_substituted")
        booleanAdapter.toJson(writer, value.isSubstituted)

        writer.name("is_cancelled")
        booleanAdapter.toJson(writer, value.isCancelled)

        writer.name("note")
        nullableStringAdapter.toJson(writer, value.note)

        writer.name("original_subject")
        nullableStringAdapter.toJson(writer, value.originalSubject)

        writer.name("original_teacher")
        nullableStringAdapter.toJson(writer, value.originalTeacher)
        writer.endObject()
    }
}
