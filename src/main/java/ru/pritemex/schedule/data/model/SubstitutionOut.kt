/*
 * Holds a substitution record for one group and period; the new_subject, new_teacher, new_room and
 * note fields are optional and default to null when absent from the JSON.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class SubstitutionOut(
    val id: Int,
    val date: String,
    @Json(name = "group_id") val groupId: Int,
    @Json(name = "group_name") val groupName: String,
    val period: Int,
    val type: String,
    @Json(name = "new_subject") val newSubject: String? = null,
    @Json(name = "new_teacher") val newTeacher: String? = null,
    @Json(name = "new_room") val newRoom: String? = null,
    val note: String? = null,
)
