/*
 * Covers the main schedule screen for students and teachers. seed imports lessons on today's and
 * tomorrow's weekdays and adds a student of ИС-21, and seedSubstitutions adds today's replace and
 * cancel rows. Each test signs in with enter, then finds texts with see, which scrolls the lazy
 * list to them, and proves absences with shows. The tests cover substitution marks, the next-day
 * button, lookup of other groups and teachers, the offline cache, the substitutions tab, practice
 * periods, notifications, the portal link and the problem-report form.
 */
package ru.pritemex.schedule

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.BroadcastRequest
import ru.pritemex.schedule.data.model.GroupClassTeacherUpdate
import ru.pritemex.schedule.data.model.GroupPortalUpdate
import ru.pritemex.schedule.data.model.PracticePeriodCreate
import ru.pritemex.schedule.data.model.UserCreate

class TodayScreenTest : AppTestBase() {
    /**
     * Both dates are fixed when the test instance is made, and every seeded weekday and expected
     * date comes from them.
     */
    private val today = LocalDate.now()
    private val tomorrow = today.plusDays(1)

    /** Lessons for today and tomorrow (ИС-21, ПИ-22) and a student "stud" of ИС-21. */
    private fun seed(): ApiService = api().also { admin ->
        val d = today.dayOfWeek.value
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. On a Friday, d is 5 and n is 6;
        // on a Sunday, n wraps round to 1.
        val n = tomorrow.dayOfWeek.value
        // ИС-21 gets two lessons today and one tomorrow, and ПИ-22 gets one today, so tests can
        // tell groups and days apart.
        val lines = """
            ИС-21;$d;1;Математика;Иванов И.И.;101
            ИС-21;$d;2;Химия;Петрова А.А.;102
            ИС-21;$n;1;Литература;Петрова А.А.;103
            ПИ-22;$d;1;История;Смирнов В.В.;201
        """.trimIndent()
        runBlocking {
            admin.importSchedule(filePart("s.txt", lines.toByteArray()))
            // The student joins ИС-21, so their own schedule is that group's.
            admin.createUser(UserCreate("stud", "pw", "Петров П.П.", "student", groupId("ИС-21", admin)))
        }
    }

    /**
     * Looks a group up by name; first throws if no group has that name.
     */
    private fun groupId(name: String, admin: ApiService = api()) = runBlocking { admin.listGroups().first { it.name == name }.id }

    /** Today's substitutions for ИС-21: period 1 replaced, period 2 cancelled. */
    private fun seedSubstitutions(admin: ApiService) = runBlocking {
        // The cells are group, period and type, then subject, teacher, room and note. The cancel
        // row pads the last four with empty strings.
        val rows = listOf(
            listOf("ИС-21", "1", "replace", "Физика", "Сидоров С.С.", "202", ""),
            listOf("ИС-21", "2", "cancel", "", "", "", ""),
        )
        // Unlike the dispatcher's upload, this one sends today as the target date, so the rows hit
        // today's lessons.
        admin.importSubstitutions(filePart("s.docx", docx(rows)), today.toString().toRequestBody())
    }

    /** Signs in as [username] and waits for the day's first lesson, so later clicks hit a settled list. */
    private fun enter(username: String) {
        login(username, "pw")
        see("Пара 1")
    }

    /** Waits until [text] shows, scrolling the screen's lazy list to it. */
    private fun see(text: String, substring: Boolean = false) = waitShown(hasText(text, substring))

    /**
     * A Boolean presence check, used with assertFalse to prove a text is absent.
     */
    private fun shows(text: String, substring: Boolean = false) = shows(hasText(text, substring))

    @Test
    fun studentSeesTodaysLessonsWithSubstitutionsAndTheNextDay() {
        seedSubstitutions(seed())
        enter("stud")
        see("Петров П.П.")
        see(", $today", substring = true)
        see("ЗАМЕНА")
        see("Физика")
        // A replaced period shows its new subject plus a line naming the original subject and
        // teacher.
        see("Было: Математика / Иванов И.И.")
        see("ОТМЕНА")
        see("Занятие отменено")
        // Period 2 was Химия; once cancelled, it shows the cancellation text and not the subject.
        assertFalse(shows("Химия"))
        see("Звонки")
        see("1) 08:30–10:00")
        click("Следующий день")
        see(", $tomorrow", substring = true)
        see("Литература")
        // No substitutions are seeded for tomorrow, so the ЗАМЕНА mark disappears.
        assertFalse(shows("ЗАМЕНА"))
    }

    @Test
    fun cachedOwnScheduleShowsWhenServerIsDownButOtherSchedulesDoNot() {
        seed()
        enter("stud")
        see("Математика")
        type("Поиск группы или преподавателя", "ПИ")
        click("Найти")
        click("ПИ-22")
        see("Группа ПИ-22")
        see("История")
        // With the server stopped, another group's next day loads nothing. The user's own schedule
        // is still served from the cache.
        server.stop()
        click("Следующий день")
        see("Нет данных", substring = true)
        click("Моё расписание")
        see("Математика")
        assertFalse(shows("Нет данных", substring = true))
        // Logging out drops the cached day: the next user's failed load must not get it as theirs.
        compose.onNodeWithContentDescription("Выйти").performClick()
        waitFor("Войти")
        // runCatching turns the thrown load error into a failure result instead of ending the
        // test.
        assertTrue(runCatching { runBlocking { app.repository.scheduleFor(today) } }.isFailure)
    }

    @Test
    fun teacherLooksUpGroupsAndGoesBack() {
        val admin = seed()
        runBlocking {
            val ivanov = admin.listTeachers().first { it.fullName == "Иванов И.И." }
            // Linking the user to the existing teacher record makes Иванов's lessons this user's
            // own schedule.
            admin.createUser(UserCreate("teach", "pw", "Иванов И.И.", "teacher", teacherId = ivanov.id))
            // Making Иванов the class teacher of ИС-21 is what brings the group line and the Мои
            // группы block asserted below.
            admin.setClassTeacher(groupId("ИС-21", admin), GroupClassTeacherUpdate(ivanov.id))
        }
        enter("teach")
        see("Группа: ИС-21")
        see("Мои группы")
        type("Поиск группы или преподавателя", "Смирнов")
        click("Найти")
        click("Смирнов В.В.")
        see("Преподаватель Смирнов В.В.")
        see("История")
        click("Моё расписание")
        see("Математика")
        // Returning to the own schedule drops the looked-up teacher's heading.
        assertFalse(shows("Преподаватель Смирнов В.В."))
        click("ИС-21")
        see("Группа ИС-21")
        see("Химия")
        // A query that matches no group or teacher shows the empty-result text.
        type("Поиск группы или преподавателя", "zzz")
        click("Найти")
        see("Ничего не найдено")
    }

    @Test
    fun substitutionsTabListsTheChosenDaysOnly() {
        seedSubstitutions(seed())
        enter("stud")
        see("Физика")
        click("Замены")
        see("Замены на $today")
        see("ИС-21, пара 1")
        // In this tab the replacement joins subject, teacher and room with commas, unlike the
        // dispatcher preview's middle dots.
        see("Физика, Сидоров С.С., 202")
        see("ИС-21, пара 2")
        see("Отмена")
        click("Следующий день")
        // The day switch applies to the tab too, and tomorrow has no substitutions.
        see("Замены на $tomorrow")
        see("Замен нет")
        // Back on the schedule tab the chosen day stays tomorrow, so Литература is shown.
        click("Расписание")
        see("Литература")
    }

    @Test
    fun notificationsAndPracticeShow() {
        val admin = seed()
        val group = groupId("ИС-21", admin)
        runBlocking {
            // Sent to the audience all, so the student receives it.
            admin.broadcast(BroadcastRequest("Собрание", "В 15:00 в актовом зале", "all"))
            // Three periods around today: one starting today, one ending today, and one running
            // through it. Each must appear under its own heading.
            admin.createPractice(PracticePeriodCreate(group, "$today", "${today.plusDays(5)}"))
            admin.createPractice(PracticePeriodCreate(group, "${today.minusDays(5)}", "$today"))
            admin.createPractice(PracticePeriodCreate(group, "${today.minusDays(2)}", "${today.plusDays(2)}"))
        }
        enter("stud")
        see("Математика")
        see("Практика")
        see("Начинается: ИС-21 ($today – ${today.plusDays(5)})")
        see("Заканчивается: ИС-21 (${today.minusDays(5)} – $today)")
        see("Идёт: ИС-21 (${today.minusDays(2)} – ${today.plusDays(2)})")
        see("Уведомления")
        see("Собрание")
        see("В 15:00 в актовом зале")
    }

    @Test
    fun portalButtonOpensTheGroupPortalInABrowser() {
        val admin = seed()
        runBlocking { admin.setGroupPortal(groupId("ИС-21", admin), GroupPortalUpdate("https://portal.example/is21", "Портал группы")) }
        enter("stud")
        click("Портал группы")
        // Robolectric records the started activity instead of opening a browser, so the intent can
        // be read back.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://portal.example/is21"), intent.data)
    }

    @Test
    fun ticketNeedsThreeCharactersAndReachesServerWithChosenKind() {
        seed()
        enter("stud")
        click("Сообщить о проблеме")
        // IT is the preselected ticket kind until Хозчасть is chosen.
        see("✓ IT")
        click("Хозчасть")
        see("✓ Хозчасть")
        // Two letters padded with spaces are fewer than three characters once trimmed, so sending
        // stays disabled. The next text trims to Течёт кран, which is 10 characters.
        type("Сообщение", "  ab  ")
        // hasClickAction picks the button rather than any plain text reading Отправить.
        reveal(hasText("Отправить") and hasClickAction()).assertIsNotEnabled()
        type("Сообщение", " Течёт кран ")
        reveal(hasText("Отправить") and hasClickAction()).assertIsEnabled()
        click("Отправить")
        see("Заявка отправлена")
        // After sending, the form closes, so its message field is gone.
        assertFalse(shows("Сообщение"))
        val tickets = runBlocking { api().ticketsInbox() }
        // The server stored the trimmed text under the kind chosen in the form, facility.
        assertEquals(listOf("facility" to "Течёт кран"), tickets.map { it.kind to it.message })
        // The ticket carries the student's full name as its author.
        assertEquals("Петров П.П.", tickets[0].createdByName)
    }
}
