package ru.pritemex.schedule

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import ru.pritemex.schedule.data.model.UserCreate

/** The admin's Manage tab, second half: broadcast, imports, logo, statistics, tabs. */
@Config(qualifiers = "w411dp-h891dp")
class AdminToolsTest : AppTestBase() {
    private val admin by lazy { api() }

    @Test
    fun broadcastReachesOnlyTheChosenAudience() {
        runBlocking {
            admin.createUser(UserCreate("stud", "pw", "Петров П.П.", "student"))
            admin.createUser(UserCreate("teach", "pw", "Иванов И.И.", "teacher"))
        }
        signInAsAdmin()
        click("Студентам")
        waitFor("✓ Студентам")
        type("Заголовок", "Собрание")
        type("Текст", "В 15:00")
        click("Отправить")
        waitFor("Отправлено получателям: 1")
        val sent = runBlocking { api("stud", "pw").myNotifications() }.single()
        assertEquals(listOf("Собрание", "В 15:00", "students"), listOf(sent.title, sent.body, sent.audience))
        assertEquals(0, runBlocking { api("teach", "pw").myNotifications() }.size)
    }

    @Test
    fun importsShowTheirResultWarningsAndReloadTheLists() {
        signInAsAdmin()
        click("Импорт расписания")
        pickFile("s.txt", "ИС-21;1;1;Математика;Иванов И.И.;101\nИС-21;9;1;Физика;Иванов И.И.".toByteArray())
        waitFor("Импортировано занятий: 1")
        compose.onNodeWithText("Импортировано: 1").assertExists()
        compose.onNodeWithText("Строка 2: день недели должен быть от 1 до 7, а не «9»").assertExists()
        click("Импорт пользователей")
        pickFile("u.txt", "stud;pw;Петров П.П.;student;ИС-21".toByteArray())
        waitFor("Импортировано пользователей: 1")
        waitShown(hasText("Петров П.П."))
        assertEquals("ИС-21", runBlocking { admin.listUsers() }.single { it.username == "stud" }.groupName)
    }

    @Test
    fun logoShowsTheBrandAndUploadsTheImage() {
        signInAsAdmin()
        waitShown(hasText("Файл: /static/logo.png"))
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)
        click("Загрузить логотип")
        pickFile("logo.png", png)
        compose.waitUntil(10_000) { runBlocking { admin.getBrand().updatedAt } != null }
        waitFor("Обновлён: ${runBlocking { admin.getBrand().updatedAt }}")
        val served = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "static/logo.png").build()).execute()
        assertArrayEquals(png, served.use { it.body!!.bytes() })
    }

    @Test
    fun statisticsCountUsersAndTodaysLogins() {
        runBlocking { admin.createUser(UserCreate("stud", "pw", "Петров П.П.", "student")) }
        signInAsAdmin()
        api("stud", "pw")
        click("Обновить статистику")
        waitFor("stud (Петров П.П.): входов 1")
        listOf("Пользователей: 2", "Активных: 2", "Сегодня: 2", "За 7 дней: 2", "student: 1", "admin (Администратор): входов 2")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun bottomBarAndShortcutsSwitchTabs() {
        signInAsAdmin()
        fun shortcut(text: String) = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        reveal(shortcut("Замены")).performClick()
        waitFor("Импорт замен")
        compose.onNodeWithContentDescription("Админ", useUnmergedTree = true).performClick()
        waitFor("Администрирование")
        reveal(shortcut("Расписание")).performClick()
        waitFor("Сообщить о проблеме")
        compose.onNodeWithContentDescription("Диспетчер", useUnmergedTree = true).performClick()
        waitFor("Импорт замен")
        compose.onNodeWithContentDescription("Расписание", useUnmergedTree = true).performClick()
        waitFor("Сообщить о проблеме")
    }
}
