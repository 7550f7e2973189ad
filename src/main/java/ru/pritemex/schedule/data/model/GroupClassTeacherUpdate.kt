/*
 * Request body carrying one nullable teacher id, serialized as class_teacher_id.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupClassTeacherUpdate(
  @Json(name = "class_teacher_id")
  val classTeacherId: Int?,
)
