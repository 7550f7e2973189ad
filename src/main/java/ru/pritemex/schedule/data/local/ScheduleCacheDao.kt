/*
 * Reads, replaces and deletes the one cached schedule row, whose key is fixed at 1.
 */
package ru.pritemex.schedule.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScheduleCacheDao {
    /**
     * Returns null until something has been cached, or after clear.
     */
    @Query("SELECT * FROM cache_schedule WHERE id = 1")
    suspend fun get(): ScheduleCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entity: ScheduleCacheEntity)

    @Query("DELETE FROM cache_schedule")
    suspend fun clear()
}
