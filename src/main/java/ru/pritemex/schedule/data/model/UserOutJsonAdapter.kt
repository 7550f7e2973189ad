/*
 * Converts the UserOut model to and from JSON objects with snake_case keys using Moshi. fromJson
 * matches each key against the options table and reads its value through the per-type adapter
 * fields. It also records in a bitmask which of the seven defaulted properties, group_id through
 * logo_url, appeared. When all seven were present it calls the primary constructor; otherwise it
 * calls Kotlin's synthetic defaults constructor by reflection and caches that constructor in
 * constructorRef.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class UserOutJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserOut>() {
    /**
     * The index selectName returns follows this order, so the when branches in fromJson depend on
     * it; inserting or reordering a key shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "username", "full_name",
            "role", "is_active", "group_id", "group_name", "teacher_id", "teacher_name", "portal_url",
            "portal_title", "logo_url")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "username")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "isActive")

    /**
     * Boxed Int type, so group_id and teacher_id can come through as null and stay null in the
     * model.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "groupId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "groupName")

    @Volatile
    private var constructorRef: Constructor<UserOut>? = null

    /**
     * Capacity 29 is exactly the length of the built text, GeneratedJsonAdapter(UserOut).
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("UserOut").append(')')
    }

    override fun fromJson(reader: JsonReader): UserOut {
        var id: Int? = null
        var username: String? = null
        var fullName: String? = null
        var role: String? = null
        var isActive: Boolean? = null
        var groupId: Int? = null
        var groupName: String? = null
        var teacherId: Int? = null
        var teacherName: String? = null
        var portalUrl: String? = null
        var portalTitle: String? = null
        var logoUrl: String? = null
        // Starts with every bit set; bits 5 to 11 (0x20 to 0x800) stand for groupId through
        // logoUrl, matching their constructor positions, and each bit is cleared once its key is
        // read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Duplicate keys are not rejected: a later occurrence overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // The five required properties reject an explicit JSON null here with
                    // unexpectedNull, while a key that never appears is reported after the loop as
                    // missingProperty.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
                            "username", reader)
                }
                2 -> {
                    fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName",
                            "full_name", reader)
                }
                3 -> {
                    role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role",
                            reader)
                }
                4 -> {
                    isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
                            "is_active", reader)
                }
                5 -> {
                    // Nullable properties clear their bit even for a JSON null, so an explicit
                    // null overrides the constructor default while an absent key keeps it.
                    groupId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    groupName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    teacherId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    teacherName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    portalUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    portalTitle = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    // logo_url is non-null but defaulted: a JSON null throws, and only a real
                    // string clears bit 0x800.
                    logoUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("logoUrl",
                            "logo_url", reader)
                    mask0 = mask0 and 0x800.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffff01f is -1 with bits 5 to 11 cleared, meaning all seven defaulted keys were read.
        // Example: if only logo_url is absent, mask0 is 0xfffff81f, this test fails, and the
        // reflective path lets the constructor supply logoUrl's default.
        if (mask0 == 0xfffff01f.toInt()) {
            // All parameters with defaults are provided, evaluate the constructor directly.
            return UserOut(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                username = username ?: throw Util.missingProperty("username", "username", reader),
                fullName = fullName ?: throw Util.missingProperty("fullName", "full_name", reader),
                role = role ?: throw Util.missingProperty("role", "role", reader),
                isActive = isActive ?: throw Util.missingProperty("isActive", "is_active", reader),
                groupId = groupId,
                groupName = groupName,
                teacherId = teacherId,
                teacherName = teacherName,
                portalUrl = portalUrl,
                portalTitle = portalTitle,
                logoUrl = logoUrl as String
            )
        }
        // Reflectively invoke the synthetic defaults constructor (lazy-cached)
        @Suppress("UNCHECKED_CAST")
        val localConstructor = this.constructorRef ?: UserOut::class.java.getDeclaredConstructor(
            Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
                Boolean::class.javaPrimitiveType, Int::class.javaObjectType, String::class.java,
                Int::class.javaObjectType, String::class.java, String::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Set bits in the trailing mask0 tell the synthetic constructor to use the default for
        // that parameter, ignoring the value passed, such as a still-null logoUrl; null fills the
        // DefaultConstructorMarker slot.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            username ?: throw Util.missingProperty("username", "username", reader),
            fullName ?: throw Util.missingProperty("fullName", "full_name", reader),
            role ?: throw Util.missingProperty("role", "role", reader),
            isActive ?: throw Util.missingProperty("isActive", "is_active", reader),
            groupId,
            groupName,
            teacherId,
            teacherName,
            portalUrl,
            portalTitle,
            logoUrl,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserOut?) {
        // Rejecting null keeps this adapter strictly non-null; null handling belongs to a wrapping
        // adapter.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written on each call, with the same spelling as the options table, so the
        // output reads back through fromJson.
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("full_name")
        stringAdapter.toJson(writer, value_.fullName)
        writer.name("role")
        stringAdapter.toJson(writer, value_.role)
        writer.name("is_active")
        booleanAdapter.toJson(writer, value_.isActive)
        writer.name("group_id")
        nullableIntAdapter.toJson(writer, value_.groupId)
        writer.name("group_name")
        nullableStringAdapter.toJson(writer, value_.groupName)
        writer.name("teacher_id")
        nullableIntAdapter.toJson(writer, value_.teacherId)
        writer.name("teacher_name")
        nullableStringAdapter.toJson(writer, value_.teacherName)
        writer.name("portal_url")
        nullableStringAdapter.toJson(writer, value_.portalUrl)
        writer.name("portal_title")
        nullableStringAdapter.toJson(writer, value_.portalTitle)
        writer.name("logo_url")
        stringAdapter.toJson(writer, value_.logoUrl)
        writer.endObject()
    }
}
