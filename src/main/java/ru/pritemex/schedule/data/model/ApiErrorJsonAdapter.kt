/*
 * Moshi adapter that reads and writes ApiError as a JSON object with one optional "detail" key.
 * Reading records in a bit mask whether detail appeared. When it did not, the adapter calls the
 * Kotlin synthetic defaults constructor through reflection and caches that constructor after the
 * first lookup. Writing names detail each time and passes its value to the nullable string
 * adapter.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiErrorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ApiError>() {
    private val options: JsonReader.Options = JsonReader.Options.of("detail")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "detail")

    @Volatile
    private var constructorRef: Constructor<ApiError>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("ApiError").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiError {
        var detail: String? = null
        // A set bit means that parameter was absent and should take its default; -1 starts with
        // every bit set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // detail
                    detail = nullableStringAdapter.fromJson(reader)
                    // Erase same bit as in primary constructor
                    mask0 = mask0 and 0x00000001.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals ~1 only once bit 0 is cleared, meaning detail was read, so the plain
        // constructor is enough. For example, {} leaves the mask at -1 and takes the reflective
        // path.
        if (mask0 == 0x00000001.inv()) {
            // All parameters specified
            return ApiError(detail)
        }
        // The synthetic constructor takes the field, the mask and a marker. Caching in the
        // volatile field means a race at worst looks it up twice.
        val localConstructor: Constructor<ApiError> = this.constructorRef ?:
            ApiError::class.java.getDeclaredConstructor(kotlin.String::class.java, kotlin.Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            detail,
            mask0,
            /*DefaultConstructorMarker*/null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("detail")
        nullableStringAdapter.toJson(writer, value_.detail)
        writer.endObject()
    }
}
