/*
 * Reads and writes PeriodInfo as a JSON object with the keys period, start, end, status and
 * progress, using Moshi adapters built once from the supplied Moshi. fromJson accepts the keys in
 * any order, skips unknown ones, rejects explicit nulls and records in a bitmask whether progress
 * appeared. With progress present it calls the primary constructor. Without it, it calls the
 * default-argument constructor, found by reflection and cached in constructorRef, so that
 * PeriodInfo's own default applies. toJson writes every key in a fixed order.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PeriodInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PeriodInfo>() {
    /**
     * The order of these names fixes the indexes that selectName returns, and the when branches in
     * fromJson rely on those indexes.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("period", "start", "end", "status", "progress")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "period")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "start")
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java, emptySet(), "progress")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("PeriodInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): PeriodInfo {
        var period: Int? = null
        var start: String? = null
        var end: String? = null
        var status: String? = null
        // 0.0 is only a placeholder: if progress never appears, its mask bit stays set and the
        // constructor ignores this value.
        var progress: Double? = 0.0
        // Each set bit marks a parameter to default; reading progress clears 0x10, the bit for the
        // fifth parameter, so -1 and 0x10.inv() gives -17.
        var mask0 = -1
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> period = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("period", "period", reader)

                1 -> start = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("start", "start", reader)

                2 -> end = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("end", "end", reader)

                3 -> status = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "status", reader)

                4 -> {
                    progress = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("progress", "progress", reader)
                    mask0 = mask0 and 0x10.inv()
                }
            }
        }
        reader.endObject()

        // All defaulted properties were present: call the primary constructor directly
        if (mask0 == -17) {
            // Reached only when progress was read; period, start, end and status still throw
            // missingProperty if their keys were absent.
            return PeriodInfo(
                period = period ?: throw Util.missingProperty("period", "period", reader),
                start = start ?: throw Util.missingProperty("start", "start", reader),
                end = end ?: throw Util.missingProperty("end", "end", reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                progress = progress!!,
            )
        }

        // Kotlin's synthetic constructor takes the regular parameters plus the int mask and a
        // DefaultConstructorMarker; passing mask0 = -1 makes it use the default for progress.
        val localConstructor: Constructor<PeriodInfo> = this.constructorRef
            ?: PeriodInfo::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                Double::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }

        return localConstructor.newInstance(
            period ?: throw Util.missingProperty("period", "period", reader),
            start ?: throw Util.missingProperty("start", "start", reader),
            end ?: throw Util.missingProperty("end", "end", reader),
            status ?: throw Util.missingProperty("status", "status", reader),
            progress, mask0, null,
        )
    }

    /**
     * Because progress is always written, reading this output back takes the direct-constructor
     * branch.
     */
    override fun toJson(writer: JsonWriter, value_: PeriodInfo?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("period"); intAdapter.toJson(writer, value_.period)
        writer.name("start"); stringAdapter.toJson(writer, value_.start)
        writer.name("end");   stringAdapter.toJson(writer, value_.end)
        writer.name("status"); stringAdapter.toJson(writer, value_.status)
        writer.name("progress"); doubleAdapter.toJson(writer, value_.progress)
        writer.endObject()
    }

    @Volatile
    private var constructorRef: Constructor<PeriodInfo>? = null
}
