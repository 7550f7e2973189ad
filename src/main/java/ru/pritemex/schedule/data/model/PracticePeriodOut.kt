/*
 * Holds one practice period read from JSON, with snake_case keys mapped through @Json; note and
 * classTeacherName are null when absent.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PracticePeriodOut(
  val id: Int,
  @Json(name = "group_id") val groupId: Int,
  @Json(name = "group_name") val groupName: String,
  @Json(name = "start_date") val startDate: String,
  @Json(name = "end_date") val endDate: String,
  val note: String? = null,
  @Json(name = "class_teacher_name") val classTeacherName: String? = null,
)
