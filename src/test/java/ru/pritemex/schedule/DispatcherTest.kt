/*
 * Drives the substitutions screen through the UI. Each test seeds a group and users through the
 * API, signs in, picks a generated .docx, and checks three things: the preview lines, the import
 * message, and what the server then lists for the next day. A preview alone stores nothing; only
 * the import click does. A later import replaces the day's earlier rows instead of adding to them.
 */
package ru.pritemex.schedule

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.pritemex.schedule.data.model.UserCreate

// The dispatcher's substitutions import (also the admin's Substitutions tab).
class DispatcherTest : AppTestBase() {
    /**
     * Computed once per test instance; every preview and import below is expected to land on the
     * day after today.
     */
    private val tomorrow = LocalDate.now().plusDays(1).toString()

    /** Group ИС-21 (substitution rows must name a known group) and a dispatcher disp / pw. */
    private fun seed() = runBlocking {
        val admin = api()
        // The fields follow the order group;weekday;period;subject;teacher;room, as
        // TodayScreenTest's seed also builds them.
        admin.importSchedule(filePart("s.txt", "ИС-21;1;1;Математика;Иванов И.И.;101".toByteArray()))
        // A dispatcher needs no group, so only login, password, full name and role are passed.
        admin.createUser(UserCreate("disp", "pw", "Сидорова А.А.", "dispatcher"))
    }

    /**
     * Presses the picker button first, then hands the picker a file whose table is built from rows
     * by docx.
     */
    private fun pick(name: String, rows: List<List<String>>) {
        click("Выбрать .docx")
        pickFile(name, docx(rows))
    }

    @Test
    fun dispatcherPreviewsAndImportsDocx() {
        seed()
        login("disp", "pw")
        waitFor("Замены на день")
        // No file has been chosen yet, so there is nothing to import and the button must be
        // disabled.
        compose.onNodeWithText("Импортировать").assertIsNotEnabled()
        // A header row, a replace row with every column filled, and a cancel row with only three
        // cells. The preview and the import count below show two entries, so the header never
        // becomes one.
        pick(
            "subs.docx",
            listOf(
                listOf("Группа", "Пара", "Тип", "Предмет", "Преподаватель", "Аудитория", "Примечание"),
                listOf("ИС-21", "2", "replace", "Физика", "Сидоров С.С.", "202", ""),
                listOf("ИС-21", "3", "cancel"),
            ),
        )
        waitFor("Дата замен: $tomorrow")
        waitFor("ИС-21, пара 2: replace")
        // The replace row's subject, teacher and room, joined with middle dots.
        waitFor("Физика · Сидоров С.С. · 202")
        waitFor("ИС-21, пара 3: cancel")
        // Previewing must not store anything, so the server still lists no substitutions for
        // tomorrow.
        assertEquals(0, runBlocking { api().listDispatcherSubstitutions(tomorrow) }.size)

        click("Импортировать")
        // The import reports the stored count, 2, so the header row is not counted.
        waitFor("Импортировано замен: 2 на $tomorrow")
        waitFor("$tomorrow · ИС-21, пара 2: replace")
        waitFor("$tomorrow · ИС-21, пара 3: cancel")
        // After the import the preview block is cleared while the stored, date-prefixed lines
        // stay. The button is disabled again because no file is pending.
        waitGone("Дата замен: $tomorrow")
        waitGone("ИС-21, пара 2: replace")
        compose.onNodeWithText("Импортировать").assertIsNotEnabled()
        // The server now holds exactly periods 2 and 3, in that order.
        assertEquals(listOf(2, 3), runBlocking { api().listDispatcherSubstitutions(tomorrow) }.map { it.period })
    }

    @Test
    fun adminTabListsTheDayAndImportReplacesIt() {
        seed()
        // An earlier import through the API puts a period-1 cancel on tomorrow's list before the
        // admin signs in.
        runBlocking { api().importSubstitutions(filePart("old.docx", docx(listOf(listOf("ИС-21", "1", "cancel"))))) }
        login("admin", "admin")
        // The tab is found by its content description, searched in the unmerged semantics tree.
        compose.onNodeWithContentDescription("Диспетчер", useUnmergedTree = true).performClick()
        waitFor("$tomorrow · ИС-21, пара 1: cancel")
        // A file with no header row and only four cells still previews.
        pick("new.docx", listOf(listOf("ИС-21", "4", "replace", "Химия")))
        waitFor("ИС-21, пара 4: replace")
        click("Импортировать")
        waitFor("$tomorrow · ИС-21, пара 4: replace")
        // The new import replaces the day's list, so the old period-1 row disappears.
        waitGone("$tomorrow · ИС-21, пара 1: cancel")
    }

    @Test
    fun unreadableFileShowsTheServersMessage() {
        seed()
        login("disp", "pw")
        waitFor("Замены на день")
        click("Выбрать .docx")
        // An empty byte array is no zip archive, so reading fails and the server's error text is
        // shown.
        pickFile("empty.docx", ByteArray(0))
        waitFor("Не удалось прочитать .docx")

        // A good preview clears the message; the file then breaks before the import reads it again.
        pick("subs.docx", listOf(listOf("ИС-21", "2", "cancel")))
        waitFor("ИС-21, пара 2: cancel")
        waitGone("Не удалось прочитать .docx")
        // The test relies on the picked file living under this name in the app's cache directory.
        // Overwriting it there makes the import send bytes that are not a .docx.
        File(app.cacheDir, "subs.docx").writeBytes("not a docx".toByteArray())
        click("Импортировать")
        waitFor("Не удалось прочитать .docx")
        // The failed import stores nothing for tomorrow.
        assertEquals(0, runBlocking { api().listDispatcherSubstitutions(tomorrow) }.size)
    }
}
