/*
 * Describes a user as returned in JSON, mapping snake_case keys to camelCase properties and
 * applying defaults when optional keys are absent.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates this type's adapter, so the parameters and their JSON names must stay in step
 * with the payload.
 */
@JsonClass(generateAdapter = true)
data class UserOut(
    val id: Int,
    val username: String,
    @Json(name = "full_name") val fullName: String,
    val role: String,
    @Json(name = "is_active") val isActive: Boolean,
    @Json(name = "group_id") val groupId: Int? = null,
    @Json(name = "group_name") val groupName: String? = null,
    @Json(name = "teacher_id") val teacherId: Int? = null,
    @Json(name = "teacher_name") val teacherName: String? = null,
    @Json(name = "portal_url") val portalUrl: String? = null,
    @Json(name = "portal_title") val portalTitle: String? = null,
    @Json(name = "logo_url") val logoUrl: String = "/static/logo.png"
)
