/*
 * Holds group and teacher lists; an absent key yields an empty list.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScheduleLookupOut(
    val groups: List<GroupOut> = emptyList(),
    val teachers: List<TeacherOut> = emptyList(),
)
