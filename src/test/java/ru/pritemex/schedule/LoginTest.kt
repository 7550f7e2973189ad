/*
 * Checks sign-in, sign-out and the settings that outlive a session: the login form's starting
 * state, routing by role, the bad-password error and the stored theme mode. It also drives
 * PritemexFirebaseMessagingService directly. An incoming message must become a notification on the
 * default channel. A new token must reach the server only while a user is signed in.
 */
package ru.pritemex.schedule

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.pritemex.schedule.data.model.UserCreate
import ru.pritemex.schedule.data.push.PritemexFirebaseMessagingService

class LoginTest : AppTestBase() {
    @Test
    fun startShowsLoginScreen() {
        compose.onNodeWithText("Вход").assertExists()
        // With every field empty, the sign-in button starts disabled.
        compose.onNodeWithText("Войти").assertIsNotEnabled()
    }

    @Test
    fun adminSignsInAtTheTypedAddressAndLogsOut() {
        login("admin", "admin")
        waitFor("Администрирование")
        // The address typed at login becomes the app's current server address.
        assertEquals(server.baseUrl, runBlocking { app.currentServerUrl() })
        // A restart keeps the saved address, so the stored session still reaches its server.
        app.onCreate()
        awaitStart()
        assertEquals(server.baseUrl, runBlocking { app.currentServerUrl() })
        compose.onNodeWithContentDescription("Выйти").performClick()
        waitFor("Войти")
        // Logging out clears the stored session, so the flow's first value is null.
        assertEquals(null, runBlocking { app.sessionStore.sessionFlow.first() })
    }

    @Test
    fun studentLandsOnTheSchedule() {
        val admin = api()
        runBlocking {
            admin.importSchedule(filePart("s.txt", "ИС-21;1;1;Математика;Иванов И.И.;101".toByteArray()))
            // The student is attached to the only group the one-line import created.
            admin.createUser(UserCreate("stud", "pw", "Петров П.П.", "student", admin.listGroups()[0].id))
        }
        login("stud", "pw")
        // The report button marks the student's schedule screen, and no admin screen is offered.
        waitShown(hasText("Сообщить о проблеме"))
        compose.onNodeWithText("Администрирование").assertDoesNotExist()
    }

    @Test
    fun wrongPasswordShowsError() {
        // The address points at the test's server, so the wrong password reaches it and its
        // rejection text appears.
        type("Адрес сервера", server.baseUrl)
        type("Логин", "admin")
        type("Пароль", "nope")
        click("Войти")
        waitFor("Неверный логин или пароль")
    }

    @Test
    fun themeToggleIsStoredAndKeptAfterLogout() {
        // Starting from a known light mode gives the toggle one direction to go.
        runBlocking { app.sessionStore.saveThemeMode("light") }
        // The button is labelled by the theme it switches to. In light mode it reads Тёмная тема;
        // after the switch it reads Светлая тема, as checked at the end.
        compose.onNodeWithContentDescription("Тёмная тема").performClick()
        // Saving happens asynchronously, so the store is polled for up to 5 seconds.
        compose.waitUntil(5_000) { runBlocking { app.sessionStore.themeModeFlow.first() } == "dark" }
        login("admin", "admin")
        compose.onNodeWithContentDescription("Выйти").performClick()
        waitFor("Войти")
        // Logout keeps the theme, unlike the session.
        assertEquals("dark", runBlocking { app.sessionStore.themeModeFlow.first() })
        compose.onNodeWithContentDescription("Светлая тема").assertExists()
    }

    @Test
    fun pushedMessageBecomesNotification() {
        // Granted up front so the service is allowed to post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The service is built and created under Robolectric, and onMessageReceived is called
        // directly instead of going through Firebase.
        val service = Robolectric.buildService(PritemexFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage(Bundle().apply {
                // The bundle uses Firebase's notification keys, so RemoteMessage carries a title
                // and body.
                putString("gcm.n.e", "1")
                putString("gcm.notification.title", "Замена")
                putString("gcm.notification.body", "Пара 2 отменена")
            })
        )
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("Замена", shadowOf(posted[0]).contentTitle)
        // The notification lands on the channel named by the app's default channel id resource.
        assertEquals(app.getString(R.string.default_notification_channel_id), posted[0].channelId)
    }

    @Test
    fun newTokenReachesServerOnlyWhileLoggedIn() {
        val service = Robolectric.buildService(PritemexFirebaseMessagingService::class.java).create().get()
        // A token arriving before login must not be sent. The sleep gives any upload time to
        // happen before the count is checked.
        service.onNewToken("before-login")
        Thread.sleep(1_000)
        assertEquals(0, runBlocking { api().connectionStats().withPush })
        login("admin", "admin")
        service.onNewToken("after-login")
        // After login the new token is uploaded in the background, so the count is polled for up
        // to 10 seconds until it reaches exactly 1.
        compose.waitUntil(10_000) { runBlocking { api().connectionStats().withPush } == 1 }
    }
}
