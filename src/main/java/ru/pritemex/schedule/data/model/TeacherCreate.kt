/*
 * Request body holding one teacher's full name, sent as full_name.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TeacherCreate(
    @Json(name = "full_name") val fullName: String
)
