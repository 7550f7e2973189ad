/*
 * Holds one day's schedule decoded from JSON. The four properties without defaults are required.
 * The seven with defaults fall back to them when their key is absent. @Json maps snake_case keys
 * onto the camelCase properties.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleDayOut(
    val date: String,
    val weekday: Int,
    @Json(name = "weekday_name") val weekdayName: String,
    val lessons: List<LessonSlotOut>,
    @Json(name = "week_kind") val weekKind: String? = null,
    @Json(name = "week_label") val weekLabel: String? = null,
    @Json(name = "is_holiday") val isHoliday: Boolean = false,
    @Json(name = "current_period") val currentPeriod: Int? = null,
    @Json(name = "period_progress") val periodProgress: Double = 0.0,
    @Json(name = "period_label") val periodLabel: String? = null,
    val periods: List<PeriodInfo> = emptyList(),
)
