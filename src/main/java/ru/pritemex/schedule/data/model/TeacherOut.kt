/*
 * Teacher record from the server: numeric id plus full name.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TeacherOut(
    val id: Int,
    @Json(name = "full_name") val fullName: String
)
