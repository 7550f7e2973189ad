/*
 * Error body with an optional detail string; Moshi generates its adapter.
 */
package ru.pritemex.schedule.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiError(val detail: String? = null)
