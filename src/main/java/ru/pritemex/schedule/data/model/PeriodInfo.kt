/*
 * A Moshi-serialized period record with number, start, end and status, plus a progress value that
 * defaults to 0.0.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PeriodInfo(
    val period: Int,
    val start: String,
    val end: String,
    val status: String,
    val progress: Double = 0.0,
)
