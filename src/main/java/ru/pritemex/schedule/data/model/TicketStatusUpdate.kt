/*
 * Wraps a single ticket status string, serialised as a JSON object with one key.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TicketStatusUpdate(val status: String)
