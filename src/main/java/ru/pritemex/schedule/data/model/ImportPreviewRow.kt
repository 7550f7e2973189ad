/*
 * Moshi-decoded row pairing a group, period and type with optional subject, teacher, room and
 * note.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ImportPreviewRow(
    val group: String,
    val period: Int,
    val type: String,
    val subject: String? = null,
    val teacher: String? = null,
    val room: String? = null,
    val note: String? = null,
)
