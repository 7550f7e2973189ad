// Stand-in for the schedule server: the day's lessons with substitutions applied, and the bell table.
package stubs

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.IsoFields
import ru.pritemex.schedule.data.model.LessonSlotOut
import ru.pritemex.schedule.data.model.PeriodInfo
import ru.pritemex.schedule.data.model.ScheduleDayOut

internal val BELLS = listOf(
    "08:30" to "10:00", "10:10" to "11:40", "12:20" to "13:50",
    "14:00" to "15:30", "15:40" to "17:10", "17:20" to "18:50",
)

private val WEEKDAYS = listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")

/**
 * The lessons of [date] for one group ([groupId]) or one teacher (by [teacher] name), with that
 * date's substitutions applied. A teacher's slots carry the group name.
 */
internal fun StubState.slots(date: LocalDate, groupId: Int?, teacher: String?): List<LessonSlotOut> {
    val day = lessons.filter { it.weekday == date.dayOfWeek.value }
    val own = day.filter { (groupId == null || it.groupId == groupId) && (teacher == null || it.teacher == teacher) }
    val subs = substitutions.filter { it.date == date.toString() }
    fun groupName(id: Int) = if (teacher != null) group(id)?.name else null
    val out = own.map { l ->
        val s = subs.find { it.groupId == l.groupId && it.period == l.period }
        when (s?.type) {
            "cancel" -> LessonSlotOut(l.period, l.subject, l.teacher, l.room, groupName(l.groupId), isCancelled = true, note = s.note)
            "replace" -> LessonSlotOut(l.period, s.newSubject ?: l.subject, s.newTeacher ?: l.teacher, s.newRoom ?: l.room,
                groupName(l.groupId), isSubstituted = true, note = s.note, originalSubject = l.subject, originalTeacher = l.teacher)
            else -> LessonSlotOut(l.period, l.subject, l.teacher, l.room, groupName(l.groupId))
        }
    }.toMutableList()
    // A replacement in a slot these lessons do not cover adds a lesson of its own.
    subs.filter { s ->
        s.type == "replace" && (groupId == null || s.groupId == groupId) && (teacher == null || s.newTeacher == teacher) &&
            own.none { it.groupId == s.groupId && it.period == s.period }
    }.forEach { s ->
        val l = day.find { it.groupId == s.groupId && it.period == s.period }
        out += LessonSlotOut(s.period, s.newSubject ?: l?.subject ?: "", s.newTeacher ?: l?.teacher ?: "", s.newRoom ?: l?.room,
            groupName(s.groupId), isSubstituted = true, note = s.note, originalSubject = l?.subject, originalTeacher = l?.teacher)
    }
    return out.sortedWith(compareBy({ it.period }, { it.group }))
}

/** The day header around [lessons]: weekday, week parity, holiday and the bells relative to [now]. */
internal fun scheduleDay(date: LocalDate, lessons: List<LessonSlotOut>, now: LocalDateTime = LocalDateTime.now()): ScheduleDayOut {
    val today = now.toLocalDate()
    val time = now.toLocalTime()
    val periods = BELLS.mapIndexed { i, (s, e) ->
        val start = LocalTime.parse(s)
        val end = LocalTime.parse(e)
        when {
            date < today || (date == today && !time.isBefore(end)) -> PeriodInfo(i + 1, s, e, "done", 1.0)
            date > today || time.isBefore(start) -> PeriodInfo(i + 1, s, e, "upcoming", 0.0)
            else -> PeriodInfo(i + 1, s, e, "current",
                Duration.between(start, time).seconds.toDouble() / Duration.between(start, end).seconds)
        }
    }
    val current = periods.find { it.status == "current" }
    val label = when {
        date != today -> null
        current != null -> "Идёт ${current.period} пара"
        periods.all { it.status == "upcoming" } -> "Занятия ещё не начались"
        periods.all { it.status == "done" } -> "Занятия окончены"
        else -> "Перемена"
    }
    val even = date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) % 2 == 0
    return ScheduleDayOut(
        date.toString(), date.dayOfWeek.value, WEEKDAYS[date.dayOfWeek.value - 1], lessons,
        if (even) "even" else "odd", if (even) "Чётная неделя" else "Нечётная неделя",
        date.dayOfWeek == DayOfWeek.SUNDAY, current?.period, current?.progress ?: 0.0, label, periods,
    )
}
