/*
 * Builds the shared services once per process: the session store first, then a repository that
 * gets its API through a lambda on each use. On start it stores the default server address in the
 * background and then resets the network module. It also creates the notification channel and
 * sends the Firebase push token to the backend. updateServerUrl follows the same save-then-reset
 * order, so later API access uses the new address.
 */
package ru.pritemex.schedule

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.api.NetworkModule
import ru.pritemex.schedule.data.local.CacheDb
import ru.pritemex.schedule.data.model.FcmTokenRequest
import ru.pritemex.schedule.data.repository.ScheduleRepository
import ru.pritemex.schedule.data.session.SessionStore

class PritemexApp : Application() {
    lateinit var repository: ScheduleRepository
        private set

    lateinit var sessionStore: SessionStore
        private set

    /**
     * Calls NetworkModule.api on every access instead of keeping its own client.
     */
    val api: ApiService
        get() = NetworkModule.api(sessionStore)

    /**
     * SupervisorJob keeps one failed background job from cancelling the others.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // This must be assigned before the repository or the api getter is used; lateinit throws
        // if it is read earlier.
        sessionStore = SessionStore(this)
        repository = ScheduleRepository(
            { NetworkModule.api(sessionStore) },
            sessionStore,
            CacheDb.get(this)
        )
        // On start the default server is stored only when no address is saved; a saved one is kept
        appScope.launch {
            sessionStore.saveApiBaseUrl("https://schedule-api.example/", keepStored = true)
            // The reset runs only after the save finishes, so the next client is built with the
            // stored address in place.
            NetworkModule.reset()
        }
        createNotificationChannel()
        syncFcmToken()
    }

    private fun createNotificationChannel() {
        // The channel id comes from a string resource, so notifications can refer to the same
        // channel.
        val channel = NotificationChannel(
            getString(R.string.default_notification_channel_id),
            "Замены НКИ",
            NotificationManager.IMPORTANCE_HIGH
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    fun syncFcmToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                appScope.launch {
                    try {
                        // The token is only registered while a session token is stored. Errors are
                        // swallowed, so calling syncFcmToken again is how a failed send is
                        // retried.
                        val hasToken = sessionStore.tokenBlocking()?.isNotBlank() == true
                        if (hasToken) {
                            api.registerFcm(FcmTokenRequest(token!!))
                        }
                    } catch (_: Exception) { }
                }
            }.addOnFailureListener { }
        } catch (_: Exception) { }
    }

    suspend fun updateServerUrl(url: String) {
        sessionStore.saveApiBaseUrl(url)
        NetworkModule.reset()
    }

    /**
     * Returns the first value the flow emits.
     */
    suspend fun currentServerUrl(): String = sessionStore.apiBaseUrlFlow.first()
}
