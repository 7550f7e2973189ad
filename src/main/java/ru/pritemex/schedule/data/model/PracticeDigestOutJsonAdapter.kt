/*
 * Reads and writes PracticeDigestOut as a JSON object with a required date and three lists of
 * PracticePeriodOut under starting, ending and ongoing, which share one list adapter. fromJson
 * skips unknown keys, throws on explicit nulls and clears one mask bit for each list it reads.
 * When all three lists arrive it calls the primary constructor. Otherwise it passes the absent
 * lists as null to the cached default-argument constructor, so they become empty lists. toJson
 * always writes all four keys.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PracticeDigestOutJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PracticeDigestOut>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("date", "starting", "ending", "ongoing")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "date")
    /**
     * Built for the parameterized type List<PracticePeriodOut>, so each element is parsed by
     * whatever adapter Moshi provides for PracticePeriodOut.
     */
    private val listOfPracticePeriodOutAdapter:
            JsonAdapter<List<PracticePeriodOut>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, PracticePeriodOut::class.java),
            emptySet(), "starting",
        )

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("PracticeDigestOut").append(')')
    }

    override fun fromJson(reader: JsonReader): PracticeDigestOut {
        var date: String? = null
        var starting: List<PracticePeriodOut>? = null
        var ending: List<PracticePeriodOut>? = null
        var ongoing: List<PracticePeriodOut>? = null
        // Bits 0x2, 0x4 and 0x8 stand for starting, ending and ongoing, the second to fourth
        // constructor parameters; date has no default, so bit 0x1 is never cleared.
        var mask0 = -1
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> date = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("date", "date", reader)

                1 -> {
                    starting = listOfPracticePeriodOutAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("starting", "starting", reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }

                2 -> {
                    ending = listOfPracticePeriodOutAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ending", "ending", reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }

                3 -> {
                    ongoing = listOfPracticePeriodOutAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ongoing", "ongoing", reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
            }
        }
        reader.endObject()

        // All defaulted properties were present: call the primary constructor directly
        if (mask0 == -15) {
            // -15 is -1 with 0x2, 0x4 and 0x8 all cleared, so each list was assigned and the casts
            // hold; only date can still be missing.
            return PracticeDigestOut(
                date = date ?: throw Util.missingProperty("date", "date", reader),
                starting = starting as List<PracticePeriodOut>,
                ending = ending as List<PracticePeriodOut>,
                ongoing = ongoing as List<PracticePeriodOut>,
            )
        }

        val localConstructor: Constructor<PracticeDigestOut> = this.constructorRef
            ?: PracticeDigestOut::class.java.getDeclaredConstructor(
                String::class.java,
                List::class.java,
                List::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }

        // Example: JSON with only date and ending gives mask0 = -1 and 0xFFFFFFFB = -5, so
        // starting and ongoing, passed as null, take emptyList() while ending keeps its parsed
        // value.
        return localConstructor.newInstance(
            date ?: throw Util.missingProperty("date", "date", reader),
            starting, ending, ongoing, mask0, null,
        )
    }

    /**
     * Writes the lists even when they are empty, so output read back by fromJson reaches the
     * direct-constructor branch.
     */
    override fun toJson(writer: JsonWriter, value_: PracticeDigestOut?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("date");     stringAdapter.toJson(writer, value_.date)
        writer.name("starting"); listOfPracticePeriodOutAdapter.toJson(writer, value_.starting)
        writer.name("ending");   listOfPracticePeriodOutAdapter.toJson(writer, value_.ending)
        writer.name("ongoing");  listOfPracticePeriodOutAdapter.toJson(writer, value_.ongoing)
        writer.endObject()
    }

    @Volatile
    private var constructorRef: Constructor<PracticeDigestOut>? = null
}
