// Stand-in for the schedule server: the in-memory state and the operations behind each path.
package stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.UUID
import ru.pritemex.schedule.data.model.AppNotificationOut
import ru.pritemex.schedule.data.model.BrandOut
import ru.pritemex.schedule.data.model.BroadcastRequest
import ru.pritemex.schedule.data.model.ConnectionStatsOut
import ru.pritemex.schedule.data.model.FcmTokenRequest
import ru.pritemex.schedule.data.model.GroupClassTeacherUpdate
import ru.pritemex.schedule.data.model.GroupCreate
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.GroupPortalUpdate
import ru.pritemex.schedule.data.model.ImportPreviewRow
import ru.pritemex.schedule.data.model.ImportResult
import ru.pritemex.schedule.data.model.LoginRequest
import ru.pritemex.schedule.data.model.MessageOut
import ru.pritemex.schedule.data.model.PracticeDigestOut
import ru.pritemex.schedule.data.model.PracticePeriodCreate
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.ScheduleDayOut
import ru.pritemex.schedule.data.model.ScheduleLookupOut
import ru.pritemex.schedule.data.model.SubstitutionImportPreview
import ru.pritemex.schedule.data.model.SubstitutionOut
import ru.pritemex.schedule.data.model.TeacherCreate
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.TicketCreate
import ru.pritemex.schedule.data.model.TicketOut
import ru.pritemex.schedule.data.model.TicketStatusUpdate
import ru.pritemex.schedule.data.model.TodayAccountStat
import ru.pritemex.schedule.data.model.TokenResponse
import ru.pritemex.schedule.data.model.UserCreate
import ru.pritemex.schedule.data.model.UserOut

internal const val LOGO_URL = "/static/logo.png"
internal val ROLES = setOf("admin", "dispatcher", "teacher", "student", "it_support", "facility_support")

internal class HttpError(val code: Int, val detail: String) : Exception(detail)

internal fun bad(detail: String): Nothing = throw HttpError(400, detail)

internal fun notFound(detail: String): Nothing = throw HttpError(404, detail)

internal fun parseDate(text: String?, default: LocalDate? = null): LocalDate =
    if (text.isNullOrBlank()) default ?: bad("Не указана дата")
    else try {
        LocalDate.parse(text.trim())
    } catch (e: DateTimeParseException) {
        bad("Некорректная дата: $text")
    }

private fun stamp(): String =
    LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

internal class User(
    val id: Int,
    val username: String,
    var password: String,
    var fullName: String,
    var role: String,
    var isActive: Boolean = true,
    var groupId: Int? = null,
    var teacherId: Int? = null,
    var fcmToken: String? = null,
)

internal class Group(val id: Int, val name: String, var classTeacherId: Int? = null, var portalUrl: String? = null, var portalTitle: String? = null)

internal class Teacher(val id: Int, val fullName: String)

internal class Lesson(val groupId: Int, val weekday: Int, val period: Int, val subject: String, val teacher: String, val room: String?)

internal class Practice(val id: Int, val groupId: Int, val start: LocalDate, val end: LocalDate, val note: String?)

internal class Login(val userId: Int, val role: String, val at: LocalDateTime)

internal class Raw(val bytes: ByteArray, val type: String)

/** All of the server's data; callers hold its monitor while they use it. */
internal class StubState {
    private val ids = mutableMapOf<String, Int>()
    val users = mutableListOf<User>()
    val groups = mutableListOf<Group>()
    val teachers = mutableListOf<Teacher>()
    val lessons = mutableListOf<Lesson>()
    val substitutions = mutableListOf<SubstitutionOut>()
    private val practices = mutableListOf<Practice>()
    private val tickets = mutableListOf<TicketOut>()
    private val notifications = mutableListOf<AppNotificationOut>()
    private val logins = mutableListOf<Login>()
    private val tokens = mutableMapOf<String, Int>()
    private var logo: Raw? = null
    private var logoUpdatedAt: String? = null

    init {
        users += User(id("user"), "admin", "admin", "Администратор", "admin")
    }

    private fun id(kind: String): Int = ids.merge(kind, 1) { a, b -> a + b }!!

    // — lookups —
    fun group(id: Int?): Group? = groups.find { it.id == id }

    fun teacher(id: Int?): Teacher? = teachers.find { it.id == id }

    private fun groupNamed(name: String): Group =
        groups.find { it.name.equals(name, true) } ?: Group(id("group"), name).also { groups += it }

    private fun teacherNamed(name: String): Teacher =
        teachers.find { it.fullName.equals(name, true) } ?: Teacher(id("teacher"), name).also { teachers += it }

    /** The teacher record a teacher account stands for: its teacher_id, else one of the same name. */
    fun teacherOf(u: User): Teacher? =
        if (u.role != "teacher") null else teacher(u.teacherId) ?: teachers.find { it.fullName.equals(u.fullName, true) }

    fun userOut(u: User): UserOut {
        val g = group(u.groupId)
        return UserOut(u.id, u.username, u.fullName, u.role, u.isActive, g?.id, g?.name, u.teacherId,
            teacher(u.teacherId)?.fullName, g?.portalUrl, g?.portalTitle, LOGO_URL)
    }

    fun groupOut(g: Group) = GroupOut(g.id, g.name, g.classTeacherId, teacher(g.classTeacherId)?.fullName, g.portalUrl, g.portalTitle)

    fun teacherOut(t: Teacher) = TeacherOut(t.id, t.fullName)

    private fun practiceOut(p: Practice): PracticePeriodOut {
        val g = group(p.groupId)!!
        return PracticePeriodOut(p.id, g.id, g.name, p.start.toString(), p.end.toString(), p.note, teacher(g.classTeacherId)?.fullName)
    }

    // — auth —
    fun login(b: LoginRequest): TokenResponse {
        val u = users.find { it.username == b.username.trim() && it.password == b.password }
            ?: throw HttpError(401, "Неверный логин или пароль")
        if (!u.isActive) throw HttpError(403, "Учётная запись заблокирована")
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        logins += Login(u.id, u.role, LocalDateTime.now())
        return TokenResponse(token)
    }

    fun auth(header: String?): User {
        if (header == null || !header.startsWith("Bearer ", true)) throw HttpError(401, "Требуется авторизация")
        val u = users.find { it.id == tokens[header.substring(7).trim()] } ?: throw HttpError(401, "Недействительный токен")
        if (!u.isActive) throw HttpError(401, "Учётная запись заблокирована")
        return u
    }

    fun registerFcm(u: User, b: FcmTokenRequest): MessageOut {
        if (b.token.isBlank()) bad("Пустой токен")
        u.fcmToken = b.token
        return MessageOut("Токен сохранён")
    }

    fun notificationsFor(u: User, limit: Int): List<AppNotificationOut> =
        notifications.filter {
            u.role == "admin" || it.audience == "all" ||
                (it.audience == "students" && u.role == "student") || (it.audience == "teachers" && u.role == "teacher")
        }.reversed().take(limit.coerceAtLeast(0))

    // — schedule —
    fun today(u: User, date: LocalDate): ScheduleDayOut = when (u.role) {
        "student" -> scheduleDay(date, u.groupId?.let { slots(date, it, null) } ?: emptyList())
        "teacher" -> scheduleDay(date, slots(date, null, teacherOf(u)?.fullName ?: u.fullName))
        else -> scheduleDay(date, emptyList())
    }

    fun view(u: User, date: LocalDate, groupId: Int?, teacherId: Int?): ScheduleDayOut = when {
        groupId != null -> scheduleDay(date, slots(date, (group(groupId) ?: notFound("Группа не найдена")).id, null))
        teacherId != null -> scheduleDay(date, slots(date, null, (teacher(teacherId) ?: notFound("Преподаватель не найден")).fullName))
        else -> today(u, date)
    }

    fun substitutionsOn(date: LocalDate): List<SubstitutionOut> =
        substitutions.filter { it.date == date.toString() }.sortedWith(compareBy({ it.groupName }, { it.period }))

    fun lookup(q: String): ScheduleLookupOut {
        val t = q.trim()
        if (t.isEmpty()) return ScheduleLookupOut(emptyList(), emptyList())
        return ScheduleLookupOut(groups.filter { it.name.contains(t, true) }.map(::groupOut),
            teachers.filter { it.fullName.contains(t, true) }.map(::teacherOut))
    }

    fun practiceDigest(u: User, date: LocalDate): PracticeDigestOut {
        val ps = practices.filter { u.role != "student" || it.groupId == u.groupId }
        return PracticeDigestOut(date.toString(), ps.filter { it.start == date }.map(::practiceOut),
            ps.filter { it.end == date }.map(::practiceOut), ps.filter { it.start < date && date < it.end }.map(::practiceOut))
    }

    fun supervised(u: User): List<GroupOut> {
        val t = teacherOf(u) ?: return emptyList()
        return groups.filter { it.classTeacherId == t.id }.map(::groupOut)
    }

    // — tickets —
    fun createTicket(u: User, b: TicketCreate): TicketOut {
        if (b.kind !in setOf("it", "facility")) bad("Тип заявки должен быть it или facility")
        val message = b.message.trim()
        if (message.length < 3) bad("Сообщение должно быть не короче 3 символов")
        return TicketOut(id("ticket"), b.kind, "new", message, u.id, u.fullName, stamp()).also { tickets += it }
    }

    fun inbox(u: User): List<TicketOut> =
        tickets.filter { u.role == "admin" || "${it.kind}_support" == u.role }.reversed()

    fun updateTicket(id: Int, b: TicketStatusUpdate): TicketOut {
        val i = tickets.indexOfFirst { it.id == id }
        if (i < 0) notFound("Заявка не найдена")
        if (b.status !in setOf("new", "in_progress", "done")) bad("Статус должен быть new, in_progress или done")
        return tickets[i].copy(status = b.status).also { tickets[i] = it }
    }

    // — imports —
    fun importSchedule(text: String): ImportResult {
        val warnings = mutableListOf<String>()
        val rows = textRows(text, warnings) { f ->
            when {
                f.size !in 5..6 -> "ожидается group;weekday;period;subject;teacher;room"
                f[0].isEmpty() || f[3].isEmpty() || f[4].isEmpty() -> "не указаны группа, предмет или преподаватель"
                f[1].toIntOrNull() !in 1..7 -> "день недели должен быть от 1 до 7, а не «${f[1]}»"
                f[2].toIntOrNull() !in 1..BELLS.size -> "некорректный номер пары «${f[2]}»"
                else -> null
            }
        }
        val imported = rows.map { f ->
            Lesson(groupNamed(f[0]).id, f[1].toInt(), f[2].toInt(), f[3], teacherNamed(f[4]).fullName, f.getOrNull(5)?.ifEmpty { null })
        }
        val groupIds = imported.map { it.groupId }.toSet()
        lessons.removeAll { it.groupId in groupIds }
        lessons += imported
        return ImportResult(imported.size, "Импортировано занятий: ${imported.size}", warnings)
    }

    fun importUsers(text: String): ImportResult {
        val warnings = mutableListOf<String>()
        var count = 0
        // Each accepted line creates its user at once, so a later duplicate in the file is caught.
        textRows(text, warnings) { f ->
            val group = groups.find { it.name.equals(f.getOrNull(4), true) }
            val problem = when {
                f.size !in 4..5 -> "ожидается username;password;full_name;role;group"
                f[0].isEmpty() || f[1].isEmpty() -> "не указан логин или пароль"
                users.any { it.username == f[0] } -> "логин «${f[0]}» уже занят"
                f[3] !in ROLES -> "неизвестная роль «${f[3]}»"
                f[3] == "student" && group == null -> "группа «${f.getOrElse(4) { "" }}» не найдена"
                f[3] == "teacher" && f[2].isEmpty() -> "не указано ФИО преподавателя"
                else -> null
            }
            if (problem == null) {
                val teacherId = if (f[3] == "teacher") teacherNamed(f[2]).id else null
                users += User(id("user"), f[0], f[1], f[2], f[3], groupId = if (f[3] == "student") group?.id else null, teacherId = teacherId)
                count++
            }
            problem
        }
        return ImportResult(count, "Импортировано пользователей: $count", warnings)
    }

    /** Non-blank lines split on ';'; a line [check] objects to becomes a warning "Строка N: ...". */
    private fun textRows(text: String, warnings: MutableList<String>, check: (List<String>) -> String?): List<List<String>> =
        text.removePrefix("\uFEFF").lines().mapIndexedNotNull { i, line ->
            if (line.isBlank()) return@mapIndexedNotNull null
            val f = line.split(";").map { it.trim() }
            val problem = check(f)
            if (problem != null) warnings += "Строка ${i + 1}: $problem"
            f.takeIf { problem == null }
        }

    private fun parseSubstitutions(table: List<List<String>>, warnings: MutableList<String>): List<ImportPreviewRow> =
        table.mapIndexedNotNull { i, cells ->
            val c = cells + List(7) { "" }
            val period = c[1].toIntOrNull()
            if (cells.all { it.isEmpty() } || (i == 0 && period == null)) return@mapIndexedNotNull null
            val group = groups.find { it.name.equals(c[0], true) }
            val type = c[2].lowercase()
            val problem = when {
                group == null -> "неизвестная группа «${c[0]}»"
                period !in 1..BELLS.size -> "некорректный номер пары «${c[1]}»"
                type != "replace" && type != "cancel" -> "тип должен быть replace или cancel, а не «${c[2]}»"
                else -> null
            }
            if (problem != null) {
                warnings += "Строка ${i + 1}: $problem"
                return@mapIndexedNotNull null
            }
            ImportPreviewRow(group!!.name, period!!, type, c[3].ifEmpty { null }, c[4].ifEmpty { null }, c[5].ifEmpty { null }, c[6].ifEmpty { null })
        }

    fun previewSubstitutions(docx: ByteArray, date: LocalDate): SubstitutionImportPreview {
        val warnings = mutableListOf<String>()
        val rows = parseSubstitutions(docxTable(docx), warnings)
        return SubstitutionImportPreview(date.toString(), rows, warnings)
    }

    fun importSubstitutions(docx: ByteArray, date: LocalDate): ImportResult {
        val preview = previewSubstitutions(docx, date)
        substitutions.removeAll { it.date == preview.targetDate }
        preview.rows.forEach { r ->
            val g = groups.first { it.name == r.group }
            substitutions += SubstitutionOut(id("substitution"), preview.targetDate, g.id, g.name, r.period, r.type, r.subject, r.teacher, r.room, r.note)
        }
        return ImportResult(preview.rows.size, "Импортировано замен: ${preview.rows.size} на ${preview.targetDate}", preview.warnings)
    }

    // — admin —
    fun brand() = BrandOut(LOGO_URL, logoUpdatedAt)

    fun logoFile(): Raw = logo ?: notFound("Логотип ещё не загружен")

    fun uploadLogo(f: FilePart): BrandOut {
        if (f.bytes.isEmpty()) bad("Файл пуст")
        val name = f.filename.orEmpty().lowercase()
        val type = f.contentType?.takeIf { it.startsWith("image/") } ?: when {
            name.endsWith(".png") -> "image/png"
            name.endsWith(".jpg") || name.endsWith(".jpeg") -> "image/jpeg"
            else -> bad("Логотип должен быть изображением PNG или JPG")
        }
        logo = Raw(f.bytes, type)
        logoUpdatedAt = stamp()
        return brand()
    }

    fun createGroup(b: GroupCreate): GroupOut {
        val name = b.name.trim()
        if (name.isEmpty()) bad("Название группы не может быть пустым")
        if (groups.any { it.name.equals(name, true) }) bad("Группа «$name» уже существует")
        return groupOut(groupNamed(name))
    }

    fun setClassTeacher(id: Int, b: GroupClassTeacherUpdate): GroupOut {
        val g = group(id) ?: notFound("Группа не найдена")
        if (b.classTeacherId != null && teacher(b.classTeacherId) == null) bad("Преподаватель не найден")
        g.classTeacherId = b.classTeacherId
        return groupOut(g)
    }

    fun setPortal(id: Int, b: GroupPortalUpdate): GroupOut {
        val g = group(id) ?: notFound("Группа не найдена")
        g.portalUrl = b.portalUrl?.trim()?.ifEmpty { null }
        g.portalTitle = b.portalTitle?.trim()?.ifEmpty { null }
        return groupOut(g)
    }

    fun createTeacher(b: TeacherCreate): TeacherOut {
        val name = b.fullName.trim()
        if (name.isEmpty()) bad("ФИО преподавателя не может быть пустым")
        if (teachers.any { it.fullName.equals(name, true) }) bad("Преподаватель «$name» уже существует")
        return teacherOut(teacherNamed(name))
    }

    private fun checkRole(role: String) = role.also { if (it !in ROLES) bad("Неизвестная роль «$it»") }

    private fun checkGroup(id: Int?) = id.also { if (it != null && group(it) == null) bad("Группа не найдена") }

    private fun checkTeacher(id: Int?) = id.also { if (it != null && teacher(it) == null) bad("Преподаватель не найден") }

    fun createUser(b: UserCreate): UserOut {
        val username = b.username.trim()
        if (username.isEmpty() || b.password.isEmpty()) bad("Логин и пароль обязательны")
        if (users.any { it.username == username }) bad("Логин «$username» уже занят")
        val u = User(id("user"), username, b.password, b.fullName.trim(), checkRole(b.role),
            groupId = checkGroup(b.groupId), teacherId = checkTeacher(b.teacherId))
        users += u
        return userOut(u)
    }

    /** Applies the keys present in [b]; every value is checked before anything changes. */
    fun updateUser(me: User, id: Int, b: Map<String, Any?>): UserOut {
        val u = users.find { it.id == id } ?: notFound("Пользователь не найден")
        fun text(key: String) = b[key] as? String ?: bad("Поле $key должно быть строкой")
        fun ref(key: String) = when (val v = b[key]) {
            null -> null
            is Number -> v.toInt()
            else -> bad("Поле $key должно быть числом")
        }
        val active = if ("is_active" in b) b["is_active"] as? Boolean ?: bad("Поле is_active должно быть true или false") else u.isActive
        if (!active && u.id == me.id) bad("Нельзя заблокировать самого себя")
        val fullName = if ("full_name" in b) text("full_name").trim() else u.fullName
        val password = if ("password" in b) text("password").ifEmpty { bad("Пароль не может быть пустым") } else u.password
        val role = if ("role" in b) checkRole(text("role")) else u.role
        val groupId = if ("group_id" in b) checkGroup(ref("group_id")) else u.groupId
        val teacherId = if ("teacher_id" in b) checkTeacher(ref("teacher_id")) else u.teacherId
        u.isActive = active
        u.fullName = fullName
        u.password = password
        u.role = role
        u.groupId = groupId
        u.teacherId = teacherId
        return userOut(u)
    }

    fun deleteUser(me: User, id: Int): MessageOut {
        val u = users.find { it.id == id } ?: notFound("Пользователь не найден")
        if (u.id == me.id) bad("Нельзя удалить самого себя")
        users -= u
        tokens.values.removeAll { it == id }
        return MessageOut("Пользователь ${u.username} удалён")
    }

    fun listPractice(): List<PracticePeriodOut> = practices.sortedBy { it.start }.map(::practiceOut)

    fun createPractice(b: PracticePeriodCreate): PracticePeriodOut {
        val start = parseDate(b.startDate)
        val end = parseDate(b.endDate)
        if (end < start) bad("Дата окончания раньше даты начала")
        if (group(b.groupId) == null) bad("Группа не найдена")
        val p = Practice(id("practice"), b.groupId, start, end, b.note?.trim()?.ifEmpty { null })
        practices += p
        return practiceOut(p)
    }

    fun deletePractice(id: Int): MessageOut {
        if (!practices.removeIf { it.id == id }) notFound("Практика не найдена")
        return MessageOut("Практика удалена")
    }

    fun stats(): ConnectionStatsOut {
        val today = LocalDate.now()
        val todays = logins.filter { it.at.toLocalDate() == today }
        val week = logins.filter { !it.at.toLocalDate().isBefore(today.minusDays(6)) }
        val accounts = todays.groupBy { it.userId }.mapNotNull { (id, ls) ->
            val u = users.find { it.id == id } ?: return@mapNotNull null
            TodayAccountStat(u.id, u.username, u.fullName, u.role, ls.size, ls.maxOf { it.at }.format(DateTimeFormatter.ofPattern("HH:mm")))
        }.sortedByDescending { it.lastSeenLocal }
        return ConnectionStatsOut(
            users.size, users.count { it.isActive }, users.count { it.fcmToken != null },
            todays.map { it.userId }.distinct().size, week.map { it.userId }.distinct().size,
            users.groupingBy { it.role }.eachCount(), today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
            todays.size, todays.count { it.role == "student" }, todays.groupingBy { it.role }.eachCount(), accounts,
        )
    }

    fun broadcast(b: BroadcastRequest): MessageOut {
        if (b.title.isBlank() || b.body.isBlank()) bad("Заголовок и текст не могут быть пустыми")
        val role = when (b.audience) {
            "all" -> null
            "students" -> "student"
            "teachers" -> "teacher"
            else -> bad("Аудитория должна быть all, students или teachers")
        }
        notifications += AppNotificationOut(id("notification"), b.title.trim(), b.body.trim(), b.audience, stamp())
        return MessageOut("Отправлено получателям: ${users.count { it.isActive && (role == null || it.role == role) }}")
    }
}
