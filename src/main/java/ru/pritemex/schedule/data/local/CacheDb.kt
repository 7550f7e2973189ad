/*
 * Room database holding the single schedule cache table, shared as one instance per process.
 */
package ru.pritemex.schedule.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ScheduleCacheEntity::class], version = 1, exportSchema = false)
abstract class CacheDb : RoomDatabase() {
    abstract fun scheduleCacheDao(): ScheduleCacheDao

    companion object {
        @Volatile private var instance: CacheDb? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops racing threads
         * from building two databases, and the application context is stored instead of the
         * caller's own context.
         */
        fun get(context: Context): CacheDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                CacheDb::class.java,
                "pritemex_cache.db",
            ).build().also { instance = it }
        }
    }
}
