/*
 * Holds one lesson slot. Period, subject and teacher are required, and the other fields default to
 * null or false when absent. The flag fields and original fields map to snake_case JSON keys.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LessonSlotOut(
    val period: Int,
    val subject: String,
    val teacher: String,
    val room: String? = null,
    val group: String? = null,
    @Json(name = "is_substituted") val isSubstituted: Boolean = false,
    @Json(name = "is_cancelled") val isCancelled: Boolean = false,
    val note: String? = null,
    @Json(name = "original_subject") val originalSubject: String? = null,
    @Json(name = "original_teacher") val originalTeacher: String? = null,
)
