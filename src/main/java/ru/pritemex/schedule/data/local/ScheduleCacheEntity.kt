/*
 * Row holding a schedule payload as JSON text plus a cachedAt number; id defaults to 1, so each
 * put overwrites it.
 */
package ru.pritemex.schedule.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cache_schedule")
data class ScheduleCacheEntity(
    @PrimaryKey val id: Int = 1,
    val payloadJson: String,
    val cachedAt: Long,
)
