/*
 * Holds a date string and three lists of practice periods, each list empty when not supplied.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PracticeDigestOut(
    val date: String,
    val starting: List<PracticePeriodOut> = emptyList(),
    val ending: List<PracticePeriodOut> = emptyList(),
    val ongoing: List<PracticePeriodOut> = emptyList(),
)
