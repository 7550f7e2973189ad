/*
 * Holds one ticket that is read from or written as JSON. Its snake_case keys map to camelCase
 * properties, and only createdByName may be null or absent.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TicketOut(
    val id: Int,
    val kind: String,
    val status: String,
    val message: String,
    @Json(name = "created_by_id") val createdById: Int,
    @Json(name = "created_by_name") val createdByName: String? = null,
    @Json(name = "created_at") val createdAt: String,
)
