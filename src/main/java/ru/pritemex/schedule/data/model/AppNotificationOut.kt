/*
 * Notification read from JSON; audience defaults to "all", and created_at is optional and maps to
 * createdAt.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppNotificationOut(
    val id: Int,
    val title: String,
    val body: String,
    val audience: String = "all",
    @Json(name = "created_at") val createdAt: String? = null,
)
