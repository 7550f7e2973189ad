/*
 * JSON request body with a username and a password, through a generated Moshi adapter.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    val username: String,
    val password: String,
)
