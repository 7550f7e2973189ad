/*
 * A request body carrying a broadcast's title and body, with an audience defaulting to "all".
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BroadcastRequest(
    val title: String,
    val body: String,
    val audience: String = "all",
)
