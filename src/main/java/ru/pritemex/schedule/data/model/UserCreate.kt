package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * full_name, group_id and teacher_id may be absent; the group is for a student, the teacher for a
 * teacher.
 */
@JsonClass(generateAdapter = true)
data class UserCreate(
    val username: String,
    val password: String,
    @Json(name = "full_name") val fullName: String = "",
    val role: String,
    @Json(name = "group_id") val groupId: Int? = null,
    @Json(name = "teacher_id") val teacherId: Int? = null,
)
