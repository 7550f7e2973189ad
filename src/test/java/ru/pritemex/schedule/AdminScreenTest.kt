package ru.pritemex.schedule

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import ru.pritemex.schedule.data.model.GroupCreate
import ru.pritemex.schedule.data.model.GroupPortalUpdate
import ru.pritemex.schedule.data.model.TeacherCreate
import ru.pritemex.schedule.data.model.UserCreate

/**
 * Signs in as admin and waits until the Manage tab's first load has ended (users, stats, brand and,
 * with [firstGroup], the group pickers), so that no list grows under a later click.
 */
internal fun AppTestBase.signInAsAdmin(firstGroup: String? = null) {
    login("admin", "admin")
    listOf(hasText("Роль: admin"), hasText("Пользователей: ", substring = true), hasText("Файл: ", substring = true))
        .forEach { waitShown(it) }
    firstGroup?.let { waitShown(hasText("Группа класса") and hasText(it)) }
}

/** The admin's Manage tab, first half: directories, users, class teacher, portal, practice. */
@Config(qualifiers = "w411dp-h891dp")
class AdminScreenTest : AppTestBase() {
    private val admin by lazy { api() }

    private fun until(check: suspend () -> Boolean) = compose.waitUntil(10_000) { runBlocking { check() } }

    /** Opens the dropdown [field] finds and picks [option] from its popup menu. */
    private fun pick(field: SemanticsMatcher, option: String) {
        reveal(field and hasClickAction()).performClick()
        val item = hasText(option) and hasAnyAncestor(isPopup())
        compose.waitUntil(10_000) { compose.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(item).performClick()
    }

    /** A node whose siblings (e.g. the other texts of its card) include [text]. */
    private fun besides(text: String) = SemanticsMatcher("next to \"$text\"") { node ->
        node.parent?.children.orEmpty().any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    }

    @Test
    fun directoriesAddGroupAndTeacherAndReloadTheLists() {
        signInAsAdmin()
        type("Новая группа", "ИС-31")
        click("Добавить группу")
        waitShown(hasText("Группа: ИС-31"))
        type("Новый преподаватель", "Сидоров С.С.")
        click("Добавить преподавателя")
        until { admin.listTeachers().map { it.fullName } == listOf("Сидоров С.С.") }
        assertEquals(listOf("ИС-31"), runBlocking { admin.listGroups().map { it.name } })
        pick(hasText("Руководитель"), "Сидоров С.С.")
        reveal(hasText("Руководитель") and hasText("Сидоров С.С.")).assertExists()
    }

    @Test
    fun createdUserIsListedBlockedUnblockedAndDeleted() {
        runBlocking { admin.createGroup(GroupCreate("ИС-21")) }
        signInAsAdmin("ИС-21")
        type("Логин", "stud")
        type("Пароль", "pw")
        type("ФИО", "Петров П.П.")
        pick(hasText("Выберите группу"), "ИС-21")
        click("Создать")
        waitFor("Пользователь создан")
        val stud = runBlocking { admin.listUsers() }.single { it.username == "stud" }
        assertEquals(listOf("Петров П.П.", "student", "ИС-21"), listOf(stud.fullName, stud.role, stud.groupName))
        val block = hasText("Заблокировать") and besides("stud")
        waitShown(block)
        reveal(block).performClick()
        waitFor("Заблокирован")
        until { !admin.listUsers().single { it.username == "stud" }.isActive }
        click("Разблокировать")
        until { admin.listUsers().single { it.username == "stud" }.isActive }
        reveal(hasText("Удалить") and besides("stud")).performClick()
        waitGone("Петров П.П.")
        assertEquals(listOf("admin"), runBlocking { admin.listUsers().map { it.username } })
    }

    @Test
    fun classTeacherIsAssignedToThePickedGroup() {
        runBlocking {
            admin.createGroup(GroupCreate("ИС-21"))
            admin.createGroup(GroupCreate("ИС-22"))
            admin.createTeacher(TeacherCreate("Иванов И.И."))
        }
        signInAsAdmin("ИС-21")
        pick(hasText("Группа класса"), "ИС-22")
        pick(hasText("Руководитель"), "Иванов И.И.")
        click("Назначить")
        waitFor("Классный руководитель назначен")
        waitFor("Классный руководитель: Иванов И.И.")
        assertEquals(listOf(null, "Иванов И.И."), runBlocking { admin.listGroups().map { it.classTeacherName } })
    }

    @Test
    fun portalOfTheNextGroupIsLoadedAndSaved() {
        runBlocking {
            admin.createGroup(GroupCreate("ИС-21"))
            admin.setGroupPortal(admin.createGroup(GroupCreate("ИС-22")).id, GroupPortalUpdate("https://old.example", "Старый"))
        }
        signInAsAdmin("ИС-21")
        click("Следующая группа")
        waitShown(hasText("Группа: ИС-22"))
        field("URL портала").assert(hasText("https://old.example"))
        type("Название портала", "Moodle")
        type("URL портала", "https://lms.example/is22")
        click("Синхронизировать портал")
        waitFor("Ссылка портала сохранена")
        assertEquals(
            listOf(null to null, "https://lms.example/is22" to "Moodle"),
            runBlocking { admin.listGroups().map { it.portalUrl to it.portalTitle } },
        )
    }

    @Test
    fun practicePeriodIsAddedForThePickedGroupAndDeleted() {
        runBlocking {
            admin.createGroup(GroupCreate("ИС-21"))
            admin.createGroup(GroupCreate("ИС-22"))
        }
        signInAsAdmin("ИС-21")
        pick(hasText("Группа") and hasText("ИС-21"), "ИС-22")
        type("Начало", "2030-05-06")
        type("Окончание", "2030-05-24")
        type("Примечание", "Завод")
        click("Добавить")
        waitFor("Практика добавлена")
        val card = "ИС-22: 2030-05-06 — 2030-05-24"
        waitFor(card)
        assertEquals("Завод", runBlocking { admin.listPractice().single().note })
        reveal(hasText("Удалить") and besides(card)).performClick()
        waitGone(card)
        assertEquals(0, runBlocking { admin.listPractice().size })
    }

    @Test
    fun createButtonsWaitForTheirRequiredFields() {
        signInAsAdmin()
        val create = hasText("Создать") and hasClickAction()
        type("Логин", "stud")
        reveal(create).assertIsNotEnabled()
        type("Пароль", "pw")
        reveal(create).assertIsEnabled()
        type("Логин", " ")
        reveal(create).assertIsNotEnabled()
        // Practice: dates without any group, then a group with a blank end date.
        val add = hasText("Добавить") and hasClickAction()
        type("Начало", "2030-05-06")
        type("Окончание", "2030-05-24")
        reveal(add).assertIsNotEnabled()
        type("Новая группа", "ИС-21")
        click("Добавить группу")
        waitShown(hasText("Группа") and hasText("ИС-21"))
        reveal(add).assertIsEnabled()
        type("Окончание", "")
        reveal(add).assertIsNotEnabled()
    }

    @Test
    fun refusedCreatesKeepWhatWasTypedAndShowTheError() {
        runBlocking {
            admin.createGroup(GroupCreate("ИС-21"))
            admin.createUser(UserCreate("stud", "pw", role = "student"))
        }
        signInAsAdmin("ИС-21")
        type("Новая группа", "ИС-21")
        click("Добавить группу")
        waitFor("HTTP 400", substring = true)
        field("Новая группа").assert(hasText("ИС-21"))
        type("Логин", "stud")
        type("Пароль", "pw2")
        type("ФИО", "Новиков Н.Н.")
        click("Создать")
        waitFor("Логин «stud» уже занят")
        field("Логин").assert(hasText("stud"))
        field("ФИО").assert(hasText("Новиков Н.Н."))
    }
}
