/*
 * Immutable session holder whose group, teacher and portal fields may be null; the portal fields
 * default to null.
 */
package ru.pritemex.schedule.data.session

data class SessionUi(
    val token: String,
    val role: String,
    val fullName: String,
    val username: String,
    val groupName: String?,
    val teacherName: String?,
    val portalUrl: String? = null,
    val portalTitle: String? = null,
    val logoUrl: String? = null,
)
