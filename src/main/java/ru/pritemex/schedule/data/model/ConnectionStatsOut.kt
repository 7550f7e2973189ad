/*
 * Connection and login statistics decoded from JSON whose snake_case keys are mapped to properties
 * through @Json names.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only the first five fields are required; missing later keys decode as an empty map, list or
 * string, or as 0.
 */
@JsonClass(generateAdapter = true)
data class ConnectionStatsOut(
    @Json(name = "total_users") val totalUsers: Int,
    @Json(name = "active_users") val activeUsers: Int,
    @Json(name = "with_push") val withPush: Int,
    @Json(name = "seen_today") val seenToday: Int,
    @Json(name = "seen_7d") val seen7d: Int,
    @Json(name = "by_role") val byRole: Map<String, Int> = emptyMap(),
    @Json(name = "day_label") val dayLabel: String = "",
    @Json(name = "logins_today") val loginsToday: Int = 0,
    @Json(name = "student_logins_today") val studentLoginsToday: Int = 0,
    @Json(name = "by_role_today") val byRoleToday: Map<String, Int> = emptyMap(),
    @Json(name = "today_accounts") val todayAccounts: List<TodayAccountStat> = emptyList(),
)
