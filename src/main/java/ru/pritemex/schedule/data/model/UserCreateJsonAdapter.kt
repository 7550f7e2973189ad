/*
 * Converts UserCreate objects to and from JSON with Moshi, mapping snake_case keys such as
 * full_name and group_id onto the Kotlin properties. fromJson reads keys in any order into local
 * variables and records in a bit mask which defaulted properties it saw. It then calls either the
 * plain constructor or a reflective constructor that fills in defaults for the missing ones.
 * toJson writes all six keys in a fixed order.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserCreateJsonAdapter(moshi: Moshi) : JsonAdapter<UserCreate>() {
    /**
     * The position of each name here is the case number that selectName returns in fromJson, so
     * reordering this list means renumbering the when branches.
     */
    private val options = JsonReader.Options.of("username", "password", "full_name", "role", "group_id", "teacher_id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "username")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "groupId")
    /**
     * Holds the reflective default-argument constructor once a fromJson call lacking a defaulted
     * key has looked it up, so later calls reuse it.
     */
    @Volatile
    private var constructorRef: Constructor<UserCreate>? = null

    override fun fromJson(reader: JsonReader): UserCreate {
        var username: String? = null
        var password: String? = null
        var fullName: String? = null
        var role: String? = null
        var groupId: Int? = null
        var teacherId: Int? = null
        // All bits start set, and reading a property clears its bit. The bit number equals the
        // parameter position: 4 is bit 2 for fullName, 16 is bit 4 for groupId and 32 is bit 5 for
        // teacherId.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // If a key repeats in the input, it is read again and the last value wins.
            when (reader.selectName(options)) {
                0 -> username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username", "username", reader)
                1 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password", "password", reader)
                2 -> {
                    fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName", "full_name", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role", reader)
                4 -> {
                    // An explicit JSON null is accepted and still clears the bit, so null
                    // overrides the default.
                    groupId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    teacherId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                -1 -> {
                    // Unknown keys are consumed together with their values so parsing can
                    // continue.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -53 means every property with a default value was present in the JSON
        return if (mask0 == -53) {
            // fullName can be cast directly because mask -53 means it was read, and reading it
            // rejects null.
            UserCreate(
                username = username ?: throw Util.missingProperty("username", "username", reader),
                password = password ?: throw Util.missingProperty("password", "password", reader),
                fullName = fullName as String,
                role = role ?: throw Util.missingProperty("role", "role", reader),
                groupId = groupId,
                teacherId = teacherId
            )
        } else {
            // Example: JSON without group_id and teacher_id gives -1 and not 4 = -5, so this
            // branch runs with bits 4 and 5 still set.
            val currentCtor = constructorRef ?: UserCreate::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaObjectType, Int::class.javaObjectType, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            
            // mask0 tells the constructor which arguments to replace with defaults, and the
            // trailing null fills the marker parameter. A missing fullName arrives as null with
            // its bit set, so its default is used.
            currentCtor.newInstance(
                username ?: throw Util.missingProperty("username", "username", reader),
                password ?: throw Util.missingProperty("password", "password", reader),
                fullName,
                role ?: throw Util.missingProperty("role", "role", reader),
                groupId,
                teacherId,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: UserCreate?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("username"); stringAdapter.toJson(writer, value_.username)
        writer.name("password"); stringAdapter.toJson(writer, value_.password)
        writer.name("full_name"); stringAdapter.toJson(writer, value_.fullName)
        writer.name("role"); stringAdapter.toJson(writer, value_.role)
        // A null groupId or teacherId still goes through the int adapter, so the key name is
        // always written.
        writer.name("group_id"); nullableIntAdapter.toJson(writer, value_.groupId)
        writer.name("teacher_id"); nullableIntAdapter.toJson(writer, value_.teacherId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(UserCreate)"
}
