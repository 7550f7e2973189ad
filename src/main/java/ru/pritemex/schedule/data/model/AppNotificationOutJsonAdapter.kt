/*
 * Moshi adapter converting AppNotificationOut to and from a JSON object whose timestamp key is
 * created_at. id, title and body are required and non-null, so a null or absent value throws.
 * audience may be omitted but not null, and created_at may be null or omitted. A bit mask records
 * which defaultable fields were read, which chooses between the normal constructor and a
 * reflectively cached defaults constructor.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppNotificationOutJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppNotificationOut>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "body", "audience", "created_at")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    /**
     * Shared by title, body and audience, which all reject JSON null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "title")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "createdAt")

    @Volatile
    private var constructorRef: Constructor<AppNotificationOut>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("AppNotificationOut").append(')')
    }

    override fun fromJson(reader: JsonReader): AppNotificationOut {
        var id: Int? = null
        var title: String? = null
        var body: String? = null
        var audience: String? = null
        var createdAt: String? = null
        // Bit 3 stands for audience and bit 4 for createdAt, matching their constructor positions;
        // required fields never clear a bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // id
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    // title
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title", reader)
                }
                2 -> {
                    // body
                    body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body", reader)
                }
                3 -> {
                    // audience
                    audience = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("audience", "audience",
                            reader)
                    // Clearing bit 3 (value 8) marks audience as supplied, so its default is not
                    // applied.
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    // createdAt
                    createdAt = nullableStringAdapter.fromJson(reader)
                    // Erase same bit as in primary constructor
                    mask0 = mask0 and 0x00000010.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value keeps the reader aligned when the
                    // server sends extra fields.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -25 is -1 with the bits for 8 and 16 cleared, reached only when both audience and
        // created_at were present. For example, omitting created_at leaves the mask at -17 and
        // goes to the else branch.
        if (mask0 == -25) {
            // All parameters specified
            @Suppress("UNCHECKED_CAST")
            return AppNotificationOut(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                body = body ?: throw Util.missingProperty("body", "body", reader),
                audience = audience as String,
                createdAt = createdAt
            )
        } else {
            // The synthetic constructor takes the five fields, the mask and a marker, and is
            // looked up once and then kept in the volatile field. In that call, a set bit makes
            // Kotlin use the default instead of the value passed.
            val localConstructor: Constructor<AppNotificationOut> = this.constructorRef ?:
                AppNotificationOut::class.java.getDeclaredConstructor(kotlin.Int::class.javaPrimitiveType,
                kotlin.String::class.java, kotlin.String::class.java, kotlin.String::class.java,
                kotlin.String::class.java, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Required fields are still checked here, so a missing id throws missingProperty
            // before the constructor runs, even on the defaults path.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                title ?: throw Util.missingProperty("title", "title", reader),
                body ?: throw Util.missingProperty("body", "body", reader),
                audience,
                createdAt,
                mask0,
                /*DefaultConstructorMarker*/null
            )
        }
    }

    /**
     * Writes all five keys in a fixed order, using created_at rather than the property name for
     * the timestamp.
     */
    override fun toJson(writer: JsonWriter, value_: AppNotificationOut?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("body")
        stringAdapter.toJson(writer, value_.body)
        writer.name("audience")
        stringAdapter.toJson(writer, value_.audience)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.endObject()
    }
}
