/*
 * JSON request body holding one push token, through a generated Moshi adapter.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FcmTokenRequest(val token: String)
