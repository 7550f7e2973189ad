/*
 * Handles Firebase Cloud Messaging callbacks. When the device token is refreshed, it sends the new
 * token to the backend through the application's api, but only if the session store holds a JWT.
 * Each incoming message becomes a notification that reopens MainActivity, and it is posted only
 * when notification permission allows.
 */
package ru.pritemex.schedule.data.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.pritemex.schedule.PritemexApp
import ru.pritemex.schedule.MainActivity
import ru.pritemex.schedule.R
import ru.pritemex.schedule.data.model.FcmTokenRequest

/**
 * Получает push-уведомления и показывает их.
 * При обновлении FCM-токена регистрирует его на сервере (см. onNewToken ниже).
 */
class PritemexFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Токен обновился — перерегистрируем у бэкенда.
        val app = application as PritemexApp
        // The coroutine runs on a fresh scope not tied to the service, and every exception is
        // swallowed, so a failed registration is dropped without retry.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jwt = app.sessionStore.tokenBlocking()
                // The JWT is only tested here, not passed on; with no logged-in session the new
                // token is not sent.
                if (!jwt.isNullOrBlank()) {
                    app.api.registerFcm(FcmTokenRequest(token))
                }
            } catch (_: Exception) {}
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Fallback texts cover messages without a notification payload.
        val title = message.notification?.title ?: "Расписание КИИМО"
        val body = message.notification?.body ?: "Есть изменения в расписании"

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // На Android 13+ показ требует runtime-разрешения POST_NOTIFICATIONS;
        // если разрешения нет — уведомление не показываем.
        val canNotify = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true

        if (canNotify) {
            // A SecurityException, e.g. permission lost after the check, is ignored and nothing is
            // shown.
            try {
                // The millisecond clock modulo Int.MAX_VALUE fits an Int, e.g. 5_000_000_000 gives
                // 705_032_706, so later notifications normally get new ids and don't replace
                // earlier ones; two in the same millisecond share one.
                NotificationManagerCompat.from(this)
                    .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
            } catch (_: SecurityException) {}
        }
    }
}
