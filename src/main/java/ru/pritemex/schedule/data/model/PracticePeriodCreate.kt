/*
 * Describes a practice period for a group, with snake_case JSON keys and an optional note that
 * defaults to null.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PracticePeriodCreate(
    @Json(name = "group_id") val groupId: Int,
    @Json(name = "start_date") val startDate: String,
    @Json(name = "end_date") val endDate: String,
    val note: String? = null,
)
