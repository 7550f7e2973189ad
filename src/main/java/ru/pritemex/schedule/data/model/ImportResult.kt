/*
 * Describes an import outcome; rowsImported travels as rows_imported, and warnings defaults to an
 * empty list.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImportResult(
    @Json(name = "rows_imported") val rowsImported: Int,
    val message: String,
    val warnings: List<String> = emptyList(),
)
