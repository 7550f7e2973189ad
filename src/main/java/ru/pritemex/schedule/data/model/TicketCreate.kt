package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TicketCreate(
    val kind: String,
    val message: String
)
