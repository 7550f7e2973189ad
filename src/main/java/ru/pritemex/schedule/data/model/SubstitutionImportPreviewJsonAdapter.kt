/*
 * Converts SubstitutionImportPreview to and from JSON with the keys "target_date", "rows" and
 * "warnings". targetDate and rows are required: an absent key raises missingProperty and an
 * explicit null raises unexpectedNull. Only warnings has a default, so it alone gets a mask bit,
 * and the reflective defaults constructor is used only when that key is missing.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON <-> [SubstitutionImportPreview].
 */
public class SubstitutionImportPreviewJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SubstitutionImportPreview>() {
    /**
     * Positions match the selectName results: 0 is target_date, 1 is rows and 2 is warnings.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("target_date", "rows", "warnings")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "targetDate")

    private val listOfImportPreviewRowAdapter: JsonAdapter<List<ImportPreviewRow>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ImportPreviewRow::class.java),
            emptySet(), "rows")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "warnings")

    @Volatile
    private var constructorRef: Constructor<SubstitutionImportPreview>? = null

    public override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("SubstitutionImportPreview").append(')') }

    public override fun fromJson(reader: JsonReader): SubstitutionImportPreview {
        var targetDate: String? = null
        var rows: List<ImportPreviewRow>? = null
        var warnings: List<String>? = null
        // Bit 2 is the only bit ever cleared, matching warnings as the third constructor
        // parameter.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // There is no mask bit here because targetDate has no default; its presence is
                // checked after the loop instead.
                0 -> { targetDate = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("targetDate", "target_date", reader)
                }
                1 -> { rows = listOfImportPreviewRowAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rows"
                        , "rows", reader) }
                2 -> {
                    // An explicit null for warnings throws rather than falling back to the
                    // empty-list default.
                    warnings = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("warnings",
                            "warnings", reader)
                    mask0 = mask0 and 0x04.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFFB is -1 with bit 2 cleared, meaning warnings was read, so the plain constructor
        // can be called.
        if (mask0 == 0xFFFFFFFB.toInt()) {
            return SubstitutionImportPreview(
                targetDate = targetDate ?: throw Util.missingProperty("targetDate", "target_date", reader),
                rows = rows ?: throw Util.missingProperty("rows", "rows", reader),
                warnings = warnings!!,
            )
        } else {
            // For example, {"target_date":"x","rows":[]} leaves mask0 at -1, so warnings is passed
            // as null with bit 2 set and the constructor substitutes emptyList(). The lookup is
            // cached in constructorRef.
            val localConstructor: Constructor<SubstitutionImportPreview> =
                this.constructorRef ?: SubstitutionImportPreview::class.java.getDeclaredConstructor(String::class.java,
                        List::class.java, List::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            return localConstructor.newInstance(
                targetDate ?: throw Util.missingProperty("targetDate", "target_date", reader),
                rows ?: throw Util.missingProperty("rows", "rows", reader),
                warnings,
                mask0,
                null,
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: SubstitutionImportPreview?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All three keys are written every time, so a defaulted warnings list is emitted as an
        // empty array.
        writer.beginObject()
        writer.name("target_date")
        stringAdapter.toJson(writer, value_.targetDate)
        writer.name("rows")
        listOfImportPreviewRowAdapter.toJson(writer, value_.rows)
        writer.name("warnings")
        listOfStringAdapter.toJson(writer, value_.warnings)
        writer.endObject()
    }
}
