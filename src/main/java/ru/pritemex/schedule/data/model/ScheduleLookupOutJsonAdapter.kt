/*
 * Converts ScheduleLookupOut to and from a JSON object holding "groups" and "teachers" lists, each
 * handled by a list adapter fetched from Moshi once at construction. fromJson records in a bitmask
 * which keys arrived. It then calls the constructor directly, or, if a key was absent, a cached
 * reflective constructor that applies Kotlin defaults.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ScheduleLookupOutJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ScheduleLookupOut>() {
    private val options: JsonReader.Options = JsonReader.Options.of("groups", "teachers")

    private val listOfGroupOutAdapter: JsonAdapter<List<GroupOut>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, GroupOut::class.java),
            emptySet(), "groups")

    private val listOfTeacherOutAdapter: JsonAdapter<List<TeacherOut>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, TeacherOut::class.java),
            emptySet(), "teachers")

    @Volatile
    private var constructorRef: Constructor<ScheduleLookupOut>? = null

    public override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("ScheduleLookupOut").append(')') }

    public override fun fromJson(reader: JsonReader): ScheduleLookupOut {
        var groups: List<GroupOut>? = null
        var teachers: List<TeacherOut>? = null
        // All bits start set. Bit 0 is cleared once groups is read and bit 1 once teachers is
        // read, so a bit still set marks a field left to its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped, and a repeated key overwrites the earlier
            // value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    groups = listOfGroupOutAdapter.fromJson(reader) ?: throw Util.unexpectedNull("groups",
                            "groups", reader)
                    mask0 = mask0 and 0x01.inv()
                }
                1 -> {
                    teachers = listOfTeacherOutAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("teachers", "teachers", reader)
                    mask0 = mask0 and 0x02.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFFC means both low bits were cleared. Bits are cleared only after a non-null
        // assignment, so the !! below cannot throw.
        if (mask0 == 0xFFFFFFFC.toInt()) {
            return ScheduleLookupOut(
                groups = groups!!,
                teachers = teachers!!,
            )
        } else {
            // For example, if only groups is present, mask0 stays at 0xFFFFFFFE, so this path runs
            // with teachers null and bit 1 set, and Kotlin's defaults constructor supplies
            // teachers. The constructor lookup is cached in the volatile field for later calls.
            val localConstructor: Constructor<ScheduleLookupOut> = this.constructorRef ?:
                    ScheduleLookupOut::class.java.getDeclaredConstructor(List::class.java, List::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }

            return localConstructor.newInstance(groups, teachers, mask0, null)
        }
    }

    public override fun toJson(writer: JsonWriter, value_: ScheduleLookupOut?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("groups")
        listOfGroupOutAdapter.toJson(writer, value_.groups)
        writer.name("teachers")
        listOfTeacherOutAdapter.toJson(writer, value_.teachers)
        writer.endObject()
    }
}
