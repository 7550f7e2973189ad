/*
 * Renders, inside a lazy list item, a form for a new account: three text fields, a role picker,
 * and a group or teacher picker that appears only for the matching role, followed by a submit
 * button. Every value lives in a MutableState holder passed into the constructor, so the caller
 * owns the state and this class only reads and writes it, and Compose recomposes the form when any
 * holder changes. The button launches onCreateUser in the supplied coroutine scope and hands it
 * the holders, including the lists and ids used by other admin sections.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

/** Admin list item with the form for creating a new user. */
internal class CreateUserItem(
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val newUsername: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val newFullName: MutableState<String>,
    private val roleExpanded: MutableState<Boolean>,
    private val role: MutableState<String>,
    private val groupExpanded: MutableState<Boolean>,
    private val groups: MutableState<List<GroupOut>>,
    private val selectedGroupId: MutableState<Int?>,
    private val teacherExpanded: MutableState<Boolean>,
    private val teachers: MutableState<List<TeacherOut>>,
    private val selectedTeacherId: MutableState<Int?>,
    private val message: MutableState<String?>,
    private val users: MutableState<List<UserOut>>,
    private val practices: MutableState<List<PracticePeriodOut>>,
    private val ctGroupId: MutableState<Int?>,
    private val practiceGroupId: MutableState<Int?>,
    private val portalGroupId: MutableState<Int?>,
    private val portalUrl: MutableState<String>,
    private val portalTitle: MutableState<String>,
) {
    /**
     * The opt-in is required because ExposedDropdownMenuBox and its menu are experimental
     * Material3 APIs; the LazyItemScope receiver limits calls to the content of a lazy list item.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        Text("Создать пользователя", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = newUsername.value,
            onValueChange = { newUsername.value = it },
            label = { Text("Логин") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = newPassword.value,
            onValueChange = { newPassword.value = it },
            label = { Text("Пароль") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = newFullName.value,
            onValueChange = { newFullName.value = it },
            label = { Text("ФИО") },
            modifier = Modifier.fillMaxWidth(),
        )
        ExposedDropdownMenuBox(
            expanded = roleExpanded.value,
            onExpandedChange = { roleExpanded.value = it },
        ) {
            // Maps the stored role code to a Russian label; any other code is shown unchanged, so
            // a role holding "guest" displays "guest". The no-op onValueChange keeps the field
            // read-only, and menuAnchor positions the menu under this field.
            OutlinedTextField(
                value = when (role.value) {
                    "student" -> "Студент"
                    "teacher" -> "Преподаватель"
                    "admin" -> "Администратор"
                    else -> role.value
                },
                onValueChange = {},
                readOnly = true,
                label = { Text("Роль") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = roleExpanded.value) },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
            )
            // Dismissing, for example by tapping outside the menu, only closes it and leaves role
            // unchanged.
            ExposedDropdownMenu(
                expanded = roleExpanded.value,
                onDismissRequest = { roleExpanded.value = false },
            ) {
                // Each item stores the code string and closes the menu; these codes must match the
                // when above and the role checks that decide which picker to show.
                DropdownMenuItem(
                    text = { Text("Студент") },
                    onClick = { role.value = "student"; roleExpanded.value = false },
                )
                DropdownMenuItem(
                    text = { Text("Преподаватель") },
                    onClick = { role.value = "teacher"; roleExpanded.value = false },
                )
                DropdownMenuItem(
                    text = { Text("Администратор") },
                    onClick = { role.value = "admin"; roleExpanded.value = false },
                )
            }
        }
        // Shown only for the student role. Switching to another role hides the picker but does not
        // reset selectedGroupId, so an earlier choice stays in the holder.
        if (role.value == "student") {
            ExposedDropdownMenuBox(
                expanded = groupExpanded.value,
                onExpandedChange = { groupExpanded.value = it },
            ) {
                // Shows the placeholder when no group id is selected or the selected id is missing
                // from the current list; for example, id 7 with groups 1 to 3 shows "Выберите
                // группу".
                OutlinedTextField(
                    value = groups.value.firstOrNull { it.id == selectedGroupId.value }?.name ?: "Выберите группу",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Группа") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = groupExpanded.value) },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                ExposedDropdownMenu(
                    expanded = groupExpanded.value,
                    onDismissRequest = { groupExpanded.value = false },
                ) {
                    // Builds one item per group in list order; an empty list opens an empty menu.
                    groups.value.forEach { g ->
                        DropdownMenuItem(
                            text = { Text(g.name) },
                            onClick = { selectedGroupId.value = g.id; groupExpanded.value = false },
                        )
                    }
                }
            }
        }
        // Shown only for the teacher role; as with groups, selectedTeacherId keeps its value when
        // the role changes.
        if (role.value == "teacher") {
            ExposedDropdownMenuBox(
                expanded = teacherExpanded.value,
                onExpandedChange = { teacherExpanded.value = it },
            ) {
                // Looks up the selected teacher by id and shows fullName, falling back to the
                // placeholder when there is no match.
                OutlinedTextField(
                    value = teachers.value.firstOrNull { it.id == selectedTeacherId.value }?.fullName ?: "Выберите преподавателя",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Преподаватель") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = teacherExpanded.value) },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                ExposedDropdownMenu(
                    expanded = teacherExpanded.value,
                    onDismissRequest = { teacherExpanded.value = false },
                ) {
                    // Picking a teacher stores only the id; the label above is recomputed from the
                    // list on the next recomposition.
                    teachers.value.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.fullName) },
                            onClick = { selectedTeacherId.value = t.id; teacherExpanded.value = false },
                        )
                    }
                }
            }
        }
        // Enabled only when both login and password contain non-whitespace text, so a password of
        // "  " keeps it disabled. Full name, role and group or teacher selection are not checked
        // here.
        Button(
            onClick = {
                scope.launch {
                    // Runs inside the launched coroutine and receives the holders themselves
                    // rather than their values, so it reads the state at the moment it runs and
                    // can write results back, including to message.
                    onCreateUser(api, newUsername, newPassword, newFullName, role,
                        selectedGroupId, selectedTeacherId,
                        message, scope, users, groups, teachers,
                        practices, ctGroupId, practiceGroupId, portalGroupId, portalUrl, portalTitle)
                }
            },
            enabled = newUsername.value.isNotBlank() && newPassword.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Создать")
        }
    }
}
