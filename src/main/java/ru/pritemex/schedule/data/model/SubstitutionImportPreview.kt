/*
 * Holds a substitution import preview; JSON "target_date" maps to targetDate, and warnings default
 * to an empty list.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class SubstitutionImportPreview(
    @Json(name = "target_date") val targetDate: String,
    val rows: List<ImportPreviewRow>,
    val warnings: List<String> = emptyList(),
)
