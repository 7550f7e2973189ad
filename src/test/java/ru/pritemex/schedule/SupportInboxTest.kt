/*
 * Checks the support inbox from the two support roles' side. Tickets are created through the API
 * as the student. A support user then signs in, sees only tickets of their own kind, and changes a
 * ticket's status. serverStatus reads the single inbox ticket back through the API to confirm what
 * the server stored.
 */
package ru.pritemex.schedule

import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.pritemex.schedule.data.model.TicketCreate
import ru.pritemex.schedule.data.model.UserCreate

// The support inbox of it_support / facility_support.
class SupportInboxTest : AppTestBase() {
    /** A student stud / pw who sends [tickets], and the support users it / pw and fac / pw. */
    private fun seed(vararg tickets: TicketCreate) = runBlocking {
        val admin = api()
        admin.importSchedule(filePart("s.txt", "ИС-21;1;1;Математика;Иванов И.И.;101".toByteArray()))
        // A student must belong to a group, so the id of the one imported group is used.
        admin.createUser(UserCreate("stud", "pw", "Петров П.П.", "student", admin.listGroups()[0].id))
        admin.createUser(UserCreate("it", "pw", "Ким К.К.", "it_support"))
        admin.createUser(UserCreate("fac", "pw", "Орлов О.О.", "facility_support"))
        val student = api("stud", "pw")
        tickets.forEach { student.createTicket(it) }
    }

    /**
     * single() throws unless the inbox holds exactly one ticket, which holds for each test that
     * calls this.
     */
    private fun serverStatus() = runBlocking { api().ticketsInbox().single().status }

    @Test
    fun itSupportSetsTheStatusOfAStudentsTicket() {
        seed(TicketCreate("it", "Не работает проектор"))
        login("it", "pw")
        waitFor("IT-поддержка")
        waitFor("IT · Новая")
        waitFor("Не работает проектор")
        // Only the author's name and the separator are matched; the rest of the line is left
        // unchecked.
        waitFor("Петров П.П. · ", substring = true)

        click("В работу")
        waitFor("IT · В работе")
        // Screen labels map to server codes: Новая is new, В работе is in_progress, and Выполнена
        // is done.
        assertEquals("in_progress", serverStatus())
        click("Готово")
        waitFor("IT · Выполнена")
        assertEquals("done", serverStatus())
    }

    @Test
    fun facilitySupportSeesOnlyFacilityTickets() {
        seed(TicketCreate("it", "Не работает проектор"), TicketCreate("facility", "Сломан стул"))
        login("fac", "pw")
        waitFor("Хозяйственная служба")
        waitFor("Хозчасть · Новая")
        waitFor("Сломан стул")
        // The IT ticket exists on the server but stays out of the facility user's list.
        compose.onNodeWithText("Не работает проектор").assertDoesNotExist()
    }

    @Test
    fun failedStatusChangeShowsTheServersMessageAndKeepsTheTicket() {
        seed(TicketCreate("it", "Не работает проектор"))
        login("it", "pw")
        waitFor("IT · Новая")
        runBlocking {
            val admin = api()
            // Deactivating the signed-in support user on the server makes the next status change
            // fail.
            admin.updateUser(admin.listUsers().single { it.username == "it" }.id, mapOf("is_active" to false))
        }
        click("Готово")
        // The server's refusal text is shown, while the card keeps its old status on screen and on
        // the server.
        waitFor("Учётная запись заблокирована")
        compose.onNodeWithText("IT · Новая").assertExists()
        assertEquals("new", serverStatus())
    }
}
