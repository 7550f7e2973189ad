/*
 * Brand data with a required logo_url and an optional updated_at, mapped from snake_case JSON
 * keys.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BrandOut(
    @Json(name = "logo_url") val logoUrl: String,
    @Json(name = "updated_at") val updatedAt: String? = null,
)
