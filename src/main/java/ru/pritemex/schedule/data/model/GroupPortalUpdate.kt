/*
 * Moshi payload for a group's portal link and title, each nullable and sent under snake_case keys.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupPortalUpdate(
    @Json(name = "portal_url") val portalUrl: String? = null,
    @Json(name = "portal_title") val portalTitle: String? = null,
)
