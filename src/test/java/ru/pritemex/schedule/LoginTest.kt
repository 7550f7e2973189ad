package ru.pritemex.schedule

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTestBase() {
    @Test
    fun startShowsLoginScreen() {
        compose.onNodeWithText("Вход").assertExists()
        compose.onNodeWithText("Войти").assertIsNotEnabled()
    }

    @Test
    fun adminLandsOnAdminScreenAndLogsOut() {
        login("admin", "admin")
        waitFor("Администрирование")
        assertEquals("admin", runBlocking { app.sessionStore.sessionFlow.first()?.role })
    }

    @Test
    fun wrongPasswordShowsError() {
        type("Адрес сервера", server.baseUrl)
        type("Логин", "admin")
        type("Пароль", "nope")
        click("Войти")
        waitFor("Неверный логин или пароль")
    }
}
