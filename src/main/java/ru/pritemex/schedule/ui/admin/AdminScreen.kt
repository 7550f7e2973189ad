/*
 * Builds the admin screen as one scrolling list: navigation buttons, directories, user creation,
 * the user list, class teacher assignment, group portal, practice periods, broadcast, imports,
 * logo and statistics. Every state holder is remembered here and handed to the section helpers, so
 * a section's input survives its item scrolling out and back. Blocking, deleting, assigning a
 * class teacher and both imports refetch the four lists afterwards. Failures of the calls made
 * here go to the single message line above the list. On first composition the lists, statistics
 * and brand are loaded.
 */
package ru.pritemex.schedule.ui.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.api.serverMessage
import ru.pritemex.schedule.data.model.BrandOut
import ru.pritemex.schedule.data.model.ConnectionStatsOut
import ru.pritemex.schedule.data.model.GroupClassTeacherUpdate
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.ImportResult
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut
import ru.pritemex.schedule.data.session.SessionUi
import ru.pritemex.schedule.ui.components.ThemeToggleButton
import ru.pritemex.schedule.ui.components.uriPart

/** The admin's Manage tab: every admin tool in one list. All state lives here. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(
    me: SessionUi,
    api: ApiService,
    onLogout: () -> Unit,
    onOpenDispatcher: () -> Unit,
    onOpenSchedule: () -> Unit,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
) {
    // Read during composition because uriPart runs later inside a coroutine, where LocalContext
    // cannot be read.
    val context = LocalContext.current
    // Tied to this screen's composition, so leaving the screen cancels any load, upload or send
    // still running.
    val scope = rememberCoroutineScope()
    // Results and errors from every call here share this one line, and each write replaces the
    // previous text.
    val message = remember { mutableStateOf<String?>(null) }
    // The four lists start empty, so the dropdowns and the user list show nothing until the first
    // reload returns.
    val users = remember { mutableStateOf<List<UserOut>>(emptyList()) }
    val groups = remember { mutableStateOf<List<GroupOut>>(emptyList()) }
    val teachers = remember { mutableStateOf<List<TeacherOut>>(emptyList()) }
    val practices = remember { mutableStateOf<List<PracticePeriodOut>>(emptyList()) }
    // Directories
    val newGroupName = remember { mutableStateOf("") }
    val newTeacherName = remember { mutableStateOf("") }
    // New user form
    val newUsername = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val newFullName = remember { mutableStateOf("") }
    // Starts as student, so the group picker is the first one shown in the create form.
    val role = remember { mutableStateOf("student") }
    val roleExpanded = remember { mutableStateOf(false) }
    // Stays null until the admin picks one. onCreateUser sends it only when the role is student.
    val selectedGroupId = remember { mutableStateOf<Int?>(null) }
    val groupExpanded = remember { mutableStateOf(false) }
    val selectedTeacherId = remember { mutableStateOf<Int?>(null) }
    val teacherExpanded = remember { mutableStateOf(false) }
    // Class teacher
    val ctGroupId = remember { mutableStateOf<Int?>(null) }
    val ctGroupExpanded = remember { mutableStateOf(false) }
    val ctTeacherId = remember { mutableStateOf<Int?>(null) }
    val ctTeacherExpanded = remember { mutableStateOf(false) }
    // Group portal
    val portalGroupId = remember { mutableStateOf<Int?>(null) }
    val portalUrl = remember { mutableStateOf("") }
    val portalTitle = remember { mutableStateOf("") }
    // Practice periods
    val practiceGroupId = remember { mutableStateOf<Int?>(null) }
    val practiceGroupExpanded = remember { mutableStateOf(false) }
    val practiceStart = remember { mutableStateOf("") }
    val practiceEnd = remember { mutableStateOf("") }
    val practiceNote = remember { mutableStateOf("") }
    // Broadcast
    val broadcastAudience = remember { mutableStateOf("all") }
    val broadcastTitle = remember { mutableStateOf("") }
    val broadcastBody = remember { mutableStateOf("") }
    val broadcastBusy = remember { mutableStateOf(false) }
    val broadcastStatus = remember { mutableStateOf<String?>(null) }
    // Picks the success or the error colour for broadcastStatus, and matters only once a status is
    // set.
    val broadcastOk = remember { mutableStateOf(false) }
    // Imports, logo, statistics
    val importResult = remember { mutableStateOf<ImportResult?>(null) }
    val brand = remember { mutableStateOf<BrandOut?>(null) }
    val stats = remember { mutableStateOf<ConnectionStatsOut?>(null) }

    // Binds all the holders once so the rest of the screen calls reload without arguments. It
    // launches and returns at once.
    fun reloadAll() = reload(scope, api, users, groups, teachers, practices, ctGroupId, practiceGroupId, portalGroupId, portalUrl, portalTitle, message)

    // Runs one admin call and reloads the lists after it; a failure goes to message.
    fun runAndReload(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
                // Reached only if block succeeds. reloadAll catches its own errors in its own
                // coroutine, not in this catch.
                reloadAll()
            } catch (e: Exception) {
                message.value = e.serverMessage()
            }
        }
    }

    // On failure the previous statistics stay on screen and the error goes to message.
    fun loadStats() {
        scope.launch {
            try {
                stats.value = api.connectionStats()
            } catch (e: Exception) {
                message.value = e.serverMessage()
            }
        }
    }

    // Sends the picked file; a cancelled picker gives a null uri and does nothing.
    fun upload(uri: Uri?, send: suspend (MultipartBody.Part) -> Unit) {
        uri ?: return
        scope.launch {
            try {
                // Any exception thrown while building the part from the uri is caught here too and
                // reported like a failed upload.
                send(uriPart(context, uri))
            } catch (e: Exception) {
                message.value = e.serverMessage()
            }
        }
    }

    // All three launchers open the system document picker. Both imports reload the lists after
    // success, but the logo upload does not.
    val schedulePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        upload(uri) {
            // importResult is assigned only when the call returns, so a failed import leaves the
            // previous summary shown.
            importResult.value = api.importSchedule(it)
            reloadAll()
        }
    }
    val usersPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        upload(uri) {
            importResult.value = api.importUsers(it)
            reloadAll()
        }
    }
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        upload(uri) { brand.value = api.uploadLogo(it) }
    }

    // Runs once when the screen enters composition. reloadAll and loadStats only launch, so the
    // brand request starts without waiting for them.
    LaunchedEffect(Unit) {
        reloadAll()
        loadStats()
        try {
            // A brand failure also writes message and may overwrite an error from the loads
            // running alongside it.
            brand.value = api.getBrand()
        } catch (e: Exception) {
            message.value = e.serverMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Администрирование")
                        Text(me.fullName, style = MaterialTheme.typography.bodySmall)
                    }
                },
                actions = {
                    ThemeToggleButton(darkTheme, onToggleTheme)
                    IconButton(onClick = onLogout) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Выйти")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Above the list, so it stays in sight wherever the list is scrolled.
            message.value?.let {
                // Success text and errors share the primary colour here; only the broadcast status
                // uses separate colours.
                Text(it, modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary)
            }
            // Each section is a separate lazy item, so sections off screen are not composed, while
            // their state stays in the holders above.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onOpenSchedule, modifier = Modifier.weight(1f)) { Text("Расписание") }
                        OutlinedButton(onClick = onOpenDispatcher, modifier = Modifier.weight(1f)) { Text("Замены") }
                    }
                }
                item {
                    DirectoriesItem(api, scope, newGroupName, users, groups, teachers, practices, ctGroupId, practiceGroupId, portalGroupId, portalUrl, portalTitle, message, newTeacherName)
                }
                item {
                    // with makes the CreateUserItem the receiver, so its member extension
                    // LazyItemScope.invoke can be called inside this item. A new instance is built
                    // on every recomposition of the item.
                    with(
                        CreateUserItem(
                            scope, api, newUsername, newPassword, newFullName, roleExpanded, role, groupExpanded, groups, selectedGroupId,
                            teacherExpanded, teachers, selectedTeacherId, message, users, practices, ctGroupId, practiceGroupId, portalGroupId,
                            portalUrl, portalTitle,
                        ),
                    ) { invoke() }
                }
                item { Text("Пользователи", style = MaterialTheme.typography.titleMedium) }
                // Rows are keyed by user id, so a row keeps its identity when a reload reorders or
                // removes users.
                items(users.value, key = { it.id }) { u ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(u.username, fontWeight = FontWeight.SemiBold)
                            Text(u.fullName)
                            Text("Роль: ${u.role}", style = MaterialTheme.typography.bodySmall)
                            Text(if (u.isActive) "Активен" else "Заблокирован", style = MaterialTheme.typography.bodySmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Sends only is_active, flipped from the shown value. The label
                                // changes once the reload brings the new list.
                                OutlinedButton(onClick = { runAndReload { api.updateUser(u.id, mapOf("is_active" to !u.isActive)) } }) {
                                    Text(if (u.isActive) "Заблокировать" else "Разблокировать")
                                }
                                // Deletes by id and reloads. The card disappears when the
                                // refreshed list arrives.
                                OutlinedButton(onClick = { runAndReload { api.deleteUser(u.id) } }) { Text("Удалить") }
                            }
                        }
                    }
                }
                item {
                    Text("Классный руководитель", style = MaterialTheme.typography.titleMedium)
                    // Looked up on each recomposition. It is null while no group is loaded or the
                    // id is stale, and that also disables the assign button.
                    val ctGroup = groups.value.firstOrNull { it.id == ctGroupId.value }
                    IdDropdown(
                        label = "Группа класса",
                        value = ctGroup?.name ?: "",
                        expanded = ctGroupExpanded,
                        options = groups.value.map { it.id to it.name },
                        selected = ctGroupId,
                    )
                    // Shows the class teacher already saved for the chosen group, not the pending
                    // pick below.
                    Text("Классный руководитель: ${ctGroup?.classTeacherName ?: "—"}")
                    // The placeholder shows until a loaded teacher matches ctTeacherId.
                    IdDropdown(
                        label = "Руководитель",
                        value = teachers.value.firstOrNull { it.id == ctTeacherId.value }?.fullName ?: "Выберите преподавателя",
                        expanded = ctTeacherExpanded,
                        options = teachers.value.map { it.id to it.fullName },
                        selected = ctTeacherId,
                    )
                    Button(
                        onClick = {
                            val gid = ctGroupId.value ?: return@Button
                            runAndReload {
                                // gid is captured at the click, but ctTeacherId is read only when
                                // the coroutine runs.
                                api.setClassTeacher(gid, GroupClassTeacherUpdate(ctTeacherId.value))
                                // Written before the reload starts, so a reload error would
                                // replace this text.
                                message.value = "Классный руководитель назначен"
                            }
                        },
                        enabled = ctGroup != null && ctTeacherId.value != null,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Назначить") }
                }
                item {
                    AdminPortalItem(scope, api, groups, portalGroupId, portalUrl, portalTitle, message, users, teachers, practices, ctGroupId, practiceGroupId)
                }
                item {
                    PracticeGroupsSection(
                        scope, api, practiceGroupExpanded, groups, practiceGroupId, practiceStart, practiceEnd, practiceNote, message,
                        users, teachers, practices, ctGroupId, portalGroupId, portalUrl, portalTitle,
                    )
                }
                item {
                    // A broadcast reports its outcome as the coloured status inside this section,
                    // not in the shared message line.
                    BroadcastItem(scope, api, broadcastAudience, broadcastTitle, broadcastBody, broadcastBusy, broadcastStatus, broadcastOk, message)
                }
                item {
                    Text("Импорт", style = MaterialTheme.typography.titleMedium)
                    // Any MIME type can be picked, so the file's format is not checked on the
                    // device before upload.
                    OutlinedButton(onClick = { schedulePicker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Импорт расписания")
                    }
                    OutlinedButton(onClick = { usersPicker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Импорт пользователей")
                    }
                    importResult.value?.let { r ->
                        Text("Импортировано: ${r.rowsImported}")
                        Text(r.message, style = MaterialTheme.typography.bodySmall)
                        // Each warning gets its own line in the error colour, under the summary.
                        r.warnings.forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                    }
                }
                item {
                    Text("Логотип", style = MaterialTheme.typography.titleMedium)
                    // Nothing about the current logo shows until getBrand or an upload has
                    // returned.
                    brand.value?.let { b ->
                        Text("Файл: ${b.logoUrl}", style = MaterialTheme.typography.bodySmall)
                        // updatedAt is optional, and its line is left out when it is null.
                        b.updatedAt?.let { Text("Обновлён: $it", style = MaterialTheme.typography.bodySmall) }
                    }
                    OutlinedButton(onClick = { logoPicker.launch(arrayOf("image/*")) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Загрузить логотип")
                    }
                }
                item {
                    Text("Статистика", style = MaterialTheme.typography.titleMedium)
                    // Statistics refresh only at start and from this button, not after other admin
                    // actions.
                    OutlinedButton(onClick = { loadStats() }, modifier = Modifier.fillMaxWidth()) { Text("Обновить статистику") }
                    stats.value?.let { s ->
                        Text("Пользователей: ${s.totalUsers}")
                        Text("Активных: ${s.activeUsers}")
                        Text("С push: ${s.withPush}")
                        Text("Сегодня: ${s.seenToday}")
                        Text("За 7 дней: ${s.seen7d}")
                        // One small line per byRole entry, showing the role key and then its
                        // count.
                        s.byRole.forEach { (r, n) -> Text("$r: $n", style = MaterialTheme.typography.bodySmall) }
                        // One line per account in todayAccounts, with that account's login count
                        // for today.
                        s.todayAccounts.forEach { a ->
                            Text("${a.username} (${a.fullName}): входов ${a.loginCountToday}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/** Read-only field with a menu of (id, name) options; picking one stores its id. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun IdDropdown(
    label: String,
    value: String,
    expanded: MutableState<Boolean>,
    options: List<Pair<Int, String>>,
    selected: MutableState<Int?>,
) {
    // The caller owns the open flag, so each dropdown opens and closes on its own.
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        // The field is read-only and onValueChange does nothing, so only a menu pick changes the
        // selection.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        // Dismissing the menu closes it and leaves selected unchanged.
        ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // A pick stores the id and closes the menu. The field's text comes from the caller's
            // value, recomputed from the new id on the next recomposition.
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { selected.value = id; expanded.value = false })
            }
        }
    }
}
