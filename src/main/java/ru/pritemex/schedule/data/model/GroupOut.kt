/*
 * Group record decoded by Moshi, with snake_case JSON keys mapped onto camelCase properties.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id and name must be present; absent optional keys become null.
 */
@JsonClass(generateAdapter = true)
data class GroupOut(
    val id: Int,
    val name: String,
    @Json(name = "class_teacher_id") val classTeacherId: Int? = null,
    @Json(name = "class_teacher_name") val classTeacherName: String? = null,
    @Json(name = "portal_url") val portalUrl: String? = null,
    @Json(name = "portal_title") val portalTitle: String? = null,
)
