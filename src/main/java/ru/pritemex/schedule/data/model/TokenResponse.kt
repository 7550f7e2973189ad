/*
 * Response body whose JSON key access_token is read into accessToken by Moshi.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TokenResponse(
    @Json(name = "access_token") val accessToken: String,
)
