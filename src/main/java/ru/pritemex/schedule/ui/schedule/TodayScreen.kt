/*
 * Main screen for a signed-in user. It shows the day's schedule for a chosen date and focus (the
 * user's own, a group or a teacher), an optional substitutions tab, group and teacher search,
 * supervised groups for teachers, the practice digest, notifications, a portal link and a
 * problem-report card. All state is remembered here. LaunchedEffects keyed on date, focus and tab
 * fetch data again when those keys change, cancelling the previous fetch, and the LazyColumn only
 * reads the results. On tab 1 the list shows substitutions only and stops building there.
 */
package ru.pritemex.schedule.ui.schedule

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import ru.pritemex.schedule.PritemexApp
import ru.pritemex.schedule.data.api.serverMessage
import ru.pritemex.schedule.data.model.AppNotificationOut
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticeDigestOut
import ru.pritemex.schedule.data.model.ScheduleDayOut
import ru.pritemex.schedule.data.model.ScheduleLookupOut
import ru.pritemex.schedule.data.model.SubstitutionOut
import ru.pritemex.schedule.data.repository.ScheduleRepository
import ru.pritemex.schedule.data.session.SessionUi
import ru.pritemex.schedule.ui.components.LessonCard
import ru.pritemex.schedule.ui.components.ThemeToggleButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(
    me: SessionUi,
    repository: ScheduleRepository,
    onLogout: () -> Unit,
    showDispatcherTab: Boolean,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as PritemexApp
    val scope = rememberCoroutineScope()
    // Taken once when the screen is first composed and changed only by the day buttons, so it does
    // not move on by itself at midnight.
    val date = remember { mutableStateOf(LocalDate.now()) }
    val focus = remember { mutableStateOf<ScheduleFocus>(ScheduleFocus.Mine) }
    val day = remember { mutableStateOf<ScheduleDayOut?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // 0 is the schedule and 1 is substitutions. Without showDispatcherTab there is no tab row, so
    // this stays 0 and the substitutions branch never shows.
    val tab = remember { mutableStateOf(0) }
    val subs = remember { mutableStateOf<List<SubstitutionOut>>(emptyList()) }
    val subsMsg = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val lookup = remember { mutableStateOf<ScheduleLookupOut?>(null) }
    val lookupMsg = remember { mutableStateOf<String?>(null) }
    val supervised = remember { mutableStateOf<List<GroupOut>>(emptyList()) }
    val notifications = remember { mutableStateOf<List<AppNotificationOut>>(emptyList()) }
    val practice = remember { mutableStateOf<PracticeDigestOut?>(null) }
    val ticketKind = remember { mutableStateOf("it") }
    val ticketMessage = remember { mutableStateOf("") }
    val ticketStatus = remember { mutableStateOf<String?>(null) }
    // Toggles the report card; the card receives this state and can hide itself.
    val showReport = remember { mutableStateOf(false) }

    // The focus picks which ids go to the repository; Mine sends none and may fall back to the cache.
    LaunchedEffect(date.value, focus.value) {
        // Read once so that both ids come from the same focus value that started this run.
        val f = focus.value
        try {
            // The safe casts give null for any other focus. For example, Group(5, "A") sends
            // groupId 5 and teacherId null, and Mine sends both as null.
            day.value = repository.scheduleFor(
                date.value,
                groupId = (f as? ScheduleFocus.Group)?.id,
                teacherId = (f as? ScheduleFocus.Teacher)?.id,
            )
            error.value = null
        } catch (e: Exception) {
            // Cleared on failure so that a schedule for a previous date or focus is not shown
            // under the error.
            day.value = null
            error.value = "Нет данных: ${e.serverMessage()}"
        }
    }
    LaunchedEffect(date.value) {
        // Any failure hides the practice block rather than showing an error.
        practice.value = try { app.api.practiceDigest(date.value.toString()) } catch (_: Exception) { null }
    }
    LaunchedEffect(date.value, tab.value) {
        // Keyed on the tab as well, so switching to tab 1 fetches for the current date. Date
        // changes while on tab 0 fetch nothing.
        if (tab.value != 1) return@LaunchedEffect
        try {
            subs.value = app.api.scheduleSubstitutions(date.value.toString())
            subsMsg.value = null
        } catch (e: Exception) {
            // Emptied so that with subsMsg set, only the error is shown and not "Замен нет".
            subs.value = emptyList()
            subsMsg.value = e.serverMessage()
        }
    }
    // Runs once when the screen enters composition. Notifications and supervised groups are not
    // reloaded when the date changes.
    LaunchedEffect(Unit) {
        notifications.value = try { app.api.myNotifications() } catch (_: Exception) { emptyList() }
        // Other roles keep the empty list, so the "Мои группы" block never shows for them.
        if (me.role == "teacher") {
            supervised.value = try { app.api.supervisedGroups() } catch (_: Exception) { emptyList() }
        }
    }

    // Clears the search results after a choice; the query text itself stays.
    fun pick(f: ScheduleFocus) {
        focus.value = f
        lookup.value = null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(me.fullName) },
                actions = {
                    ThemeToggleButton(darkTheme, onToggleTheme)
                    IconButton(onClick = onLogout) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Выйти")
                    }
                },
            )
        },
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (showDispatcherTab) {
                item {
                    TabRow(selectedTabIndex = tab.value) {
                        Tab(selected = tab.value == 0, onClick = { tab.value = 0 }, text = { Text("Расписание") })
                        Tab(selected = tab.value == 1, onClick = { tab.value = 1 }, text = { Text("Замены") })
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { date.value = date.value.minusDays(1) }, modifier = Modifier.weight(1f)) {
                        Text("Предыдущий день")
                    }
                    OutlinedButton(onClick = { date.value = date.value.plusDays(1) }, modifier = Modifier.weight(1f)) {
                        Text("Следующий день")
                    }
                }
            }

            if (tab.value == 1) {
                item { Text("Замены на ${date.value}", style = MaterialTheme.typography.titleMedium) }
                subsMsg.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                if (subs.value.isEmpty() && subsMsg.value == null) item { Text("Замен нет") }
                items(subs.value) { s ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            Text("${s.groupName}, пара ${s.period}", style = MaterialTheme.typography.titleSmall)
                            // A "cancel" shows only "Отмена". Otherwise the non-null new values
                            // are joined. For example, subject "Math", teacher null and room "101"
                            // give "Math, 101".
                            Text(
                                if (s.type == "cancel") "Отмена"
                                else listOfNotNull(s.newSubject, s.newTeacher, s.newRoom).joinToString(", ")
                            )
                            if (!s.note.isNullOrBlank()) Text(s.note)
                        }
                    }
                }
                // Ends the list builder, so on tab 1 none of the schedule, search, practice,
                // notification, portal or report items below are added.
                return@LazyColumn
            }

            val f = focus.value
            if (f != ScheduleFocus.Mine) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            when (f) {
                                is ScheduleFocus.Group -> "Группа ${f.label}"
                                is ScheduleFocus.Teacher -> "Преподаватель ${f.label}"
                                else -> ""
                            },
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Returns to the user's own schedule directly and, unlike pick, leaves any
                        // search results in place.
                        OutlinedButton(onClick = { focus.value = ScheduleFocus.Mine }) { Text("Моё расписание") }
                    }
                }
            }
            // Each branch of the schedule effect sets either day or error and clears the other, so
            // at most one of them is shown.
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            day.value?.let { d ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${d.weekdayName}, ${d.date}", style = MaterialTheme.typography.titleLarge)
                        d.weekLabel?.let { Text(it) }
                        if (d.isHoliday) Text("Выходной", color = MaterialTheme.colorScheme.primary)
                        // A server-provided label wins. With periodLabel null and currentPeriod 3,
                        // the text is "Сейчас пара 3"; with both null, nothing is shown.
                        val current = d.periodLabel ?: d.currentPeriod?.let { "Сейчас пара $it" }
                        current?.let { Text(it) }
                        if (d.currentPeriod != null) {
                            // The value is clamped to 0..1. For example, 1.2 draws as full and
                            // -0.1 draws as empty.
                            LinearProgressIndicator(
                                progress = { d.periodProgress.toFloat().coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                if (d.lessons.isEmpty()) item { Text("Пар нет") }
                items(d.lessons) { LessonCard(it) }
                if (d.periods.isNotEmpty()) {
                    item {
                        Column {
                            Text("Звонки", style = MaterialTheme.typography.titleMedium)
                            // For example, period 1 from "08:30" to "10:00" reads "1)
                            // 08:30–10:00".
                            d.periods.forEach { p -> Text("${p.period}) ${p.start}–${p.end}") }
                        }
                    }
                }
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Поиск группы или преподавателя") },
                        singleLine = true,
                    )
                    Button(
                        enabled = query.value.isNotBlank(),
                        onClick = {
                            scope.launch {
                                try {
                                    // The query is read when the coroutine runs and trimmed, so "
                                    // IS-21 " is sent as "IS-21".
                                    lookup.value = app.api.scheduleLookup(query.value.trim())
                                    lookupMsg.value = null
                                } catch (e: Exception) {
                                    // On failure the previous result stays listed under the error.
                                    lookupMsg.value = e.serverMessage()
                                }
                            }
                        },
                    ) { Text("Найти") }
                    lookupMsg.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    lookup.value?.let { res ->
                        if (res.groups.isEmpty() && res.teachers.isEmpty()) Text("Ничего не найдено")
                        res.groups.forEach { g ->
                            OutlinedButton(onClick = { pick(ScheduleFocus.Group(g.id, g.name)) }) { Text(g.name) }
                        }
                        res.teachers.forEach { t ->
                            OutlinedButton(onClick = { pick(ScheduleFocus.Teacher(t.id, t.fullName)) }) { Text(t.fullName) }
                        }
                    }
                    if (supervised.value.isNotEmpty()) {
                        Text("Мои группы", style = MaterialTheme.typography.titleSmall)
                        supervised.value.forEach { g ->
                            OutlinedButton(onClick = { pick(ScheduleFocus.Group(g.id, g.name)) }) { Text(g.name) }
                        }
                    }
                }
            }

            // The block is added only if at least one of the three lists has entries.
            practice.value?.takeIf { it.starting.isNotEmpty() || it.ending.isNotEmpty() || it.ongoing.isNotEmpty() }?.let { pd ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Практика", style = MaterialTheme.typography.titleMedium)
                        pd.starting.forEach { Text("Начинается: ${it.groupName} (${it.startDate} – ${it.endDate})") }
                        pd.ending.forEach { Text("Заканчивается: ${it.groupName} (${it.startDate} – ${it.endDate})") }
                        pd.ongoing.forEach { Text("Идёт: ${it.groupName} (${it.startDate} – ${it.endDate})") }
                    }
                }
            }

            if (notifications.value.isNotEmpty()) {
                item { Text("Уведомления", style = MaterialTheme.typography.titleMedium) }
                items(notifications.value) { n ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            Text(n.title, style = MaterialTheme.typography.titleSmall)
                            Text(n.body)
                        }
                    }
                }
            }

            // The button appears only when the session has a portal URL, and the URL itself is the
            // label when no title is set.
            me.portalUrl?.let { url ->
                item {
                    OutlinedButton(
                        onClick = {
                            try {
                                // If no app can open the URL, the tap does nothing.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } catch (_: ActivityNotFoundException) { }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(me.portalTitle ?: url) }
                }
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Clearing the status on every toggle keeps an old confirmation from
                    // reappearing after the card is opened or closed again.
                    OutlinedButton(
                        onClick = {
                            showReport.value = !showReport.value
                            ticketStatus.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Сообщить о проблеме") }
                    // The card hides on success, so the confirmation shows here.
                    if (!showReport.value) ticketStatus.value?.let { Text(it) }
                }
            }
            if (showReport.value) {
                // The card gets the ticket states and showReport so that it can set a status and
                // close itself.
                item { TodayScreenTicketCard(scope, app, ticketKind, ticketMessage, ticketStatus, showReport) }
            }
        }
    }
}
