/*
 * Fetches a day's schedule and handles login and logout through ApiService, keeping the session in
 * SessionStore and the user's own schedule in CacheDb. login saves the token before calling
 * api.me() and clears the session again if that call fails. scheduleFor writes to the cache and
 * falls back on it only when neither a group nor a teacher is chosen.
 */
package ru.pritemex.schedule.data.repository

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.LocalDate
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.api.NetworkModule
import ru.pritemex.schedule.data.local.CacheDb
import ru.pritemex.schedule.data.local.ScheduleCacheEntity
import ru.pritemex.schedule.data.model.LoginRequest
import ru.pritemex.schedule.data.model.ScheduleDayOut
import ru.pritemex.schedule.data.model.UserOut
import ru.pritemex.schedule.data.session.SessionStore

class ScheduleRepository(
    private val apiProvider: () -> ApiService,
    private val sessionStore: SessionStore,
    private val cacheDb: CacheDb,
) {
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val scheduleAdapter = moshi.adapter(ScheduleDayOut::class.java)

    /**
     * Read through apiProvider on every access rather than held, so each call uses whatever
     * instance the provider returns at that moment, including after NetworkModule.reset().
     */
    private val api: ApiService
        get() = apiProvider()

    suspend fun login(username: String, password: String): UserOut {
        NetworkModule.reset()

        // The username is trimmed, while the password is sent exactly as typed.
        val t = api.login(LoginRequest(username.trim(), password))
        sessionStore.saveAuthToken(t.accessToken)
        // Снова сбрасываем после получения токена.
        NetworkModule.reset()
        val me = try {
            api.me()
        } catch (e: Exception) {
            sessionStore.clear()
            throw e
        }
        // The full login is stored only after me() succeeds, so a failed profile request leaves no
        // half-stored session.
        sessionStore.saveLogin(t.accessToken, me)
        return me
    }

    suspend fun logout() {
        sessionStore.clear()
        // The cached day is this user's own; the next user must not get it as theirs.
        cacheDb.scheduleCacheDao().clear()
    }

    suspend fun scheduleFor(
        date: LocalDate,
        groupId: Int? = null,
        teacherId: Int? = null,
    ): ScheduleDayOut {
        // LocalDate.toString gives the ISO yyyy-MM-dd form that is sent as the date parameter.
        val d = date.toString()
        return try {
            val out = when {
                // When both ids are given, groupId wins and teacherId is ignored.
                groupId != null -> api.scheduleView(date = d, groupId = groupId)
                teacherId != null -> api.scheduleView(date = d, teacherId = teacherId)
                else -> api.scheduleToday(date = d)
            }
            // Кэш — только "моё" расписание (т.е. без выбора группы/преподавателя)
            if (groupId == null && teacherId == null) {
                cacheDb.scheduleCacheDao().put(
                    ScheduleCacheEntity(
                        payloadJson = scheduleAdapter.toJson(out),
                        cachedAt = System.currentTimeMillis(),
                    )
                )
            }
            out
        } catch (e: Exception) {
            // Если упали на "моём" расписании — отдадим кэш, если он есть.
            if (groupId != null || teacherId != null) throw e
            // With no cached row, or a payload that parses to null, the original network exception
            // is rethrown.
            val cached = cacheDb.scheduleCacheDao().get() ?: throw e
            scheduleAdapter.fromJson(cached.payloadJson) ?: throw e
        }
    }
}
