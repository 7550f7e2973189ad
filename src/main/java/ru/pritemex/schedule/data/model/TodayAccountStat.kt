/*
 * Holds one account's figures for the current day: its identity, role, number of logins today and
 * last-seen time as a string. Every field has a default, so missing values fall back to zero, an
 * empty string or null.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TodayAccountStat(
    val id: Int = 0,
    val username: String = "",
    @Json(name = "full_name") val fullName: String = "",
    val role: String = "",
    @Json(name = "login_count_today") val loginCountToday: Int = 0,
    @Json(name = "last_seen_local") val lastSeenLocal: String? = null,
)
