/*
 * Draws the directories block of the admin list: a field and button that create a group, then a
 * field and button that create a teacher. Both buttons launch work in the caller's scope. The
 * group path hands everything to createGroupAndReload, while the teacher path calls
 * api.createTeacher itself and then reload. Most of the MutableState parameters are not drawn
 * here. They are passed through so that the reload after a create can refresh every admin list and
 * selection, and failures are shown through message.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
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
import ru.pritemex.schedule.data.model.TeacherCreate
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

/**
 * Блок справочников: добавление групп и преподавателей.
 */
@Composable
internal fun LazyItemScope.DirectoriesItem(
    api: ApiService,
    scope: CoroutineScope,
    newGroupName: MutableState<String>,
    users: MutableState<List<UserOut>>,
    groups: MutableState<List<GroupOut>>,
    teachers: MutableState<List<TeacherOut>>,
    practices: MutableState<List<PracticePeriodOut>>,
    ctGroupId: MutableState<Int?>,
    practiceGroupId: MutableState<Int?>,
    portalGroupId: MutableState<Int?>,
    portalUrl: MutableState<String>,
    portalTitle: MutableState<String>,
    message: MutableState<String?>,
    newTeacherName: MutableState<String>,
) {
    Text(
        "Справочники",
        style = MaterialTheme.typography.titleMedium
    )

    // ——— ДОБАВЛЕНИЕ ГРУППЫ ———
    OutlinedTextField(
        value = newGroupName.value,
        onValueChange = { newGroupName.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Новая группа") },
    )
    // Disabled while the field is blank or whitespace only.
    Button(
        enabled = newGroupName.value.isNotBlank(),
        onClick = {
            scope.launch {
                // The field is read when the coroutine runs, not at click time.
                createGroupAndReload(
                    api,
                    newGroupName,
                    scope,
                    users,
                    groups,
                    teachers,
                    practices,
                    ctGroupId,
                    practiceGroupId,
                    portalGroupId,
                    portalUrl,
                    portalTitle,
                    message,
                )
            }
        },
    ) {
        Text("Добавить группу")
    }

    // ——— ДОБАВЛЕНИЕ ПРЕПОДАВАТЕЛЯ ———
    OutlinedTextField(
        value = newTeacherName.value,
        onValueChange = { newTeacherName.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Новый преподаватель") },
    )
    // Only blankness is checked here, so a name with surrounding spaces is accepted and trimmed on
    // send. For example, "  Ivanov  " is sent as "Ivanov".
    Button(
        enabled = newTeacherName.value.isNotBlank(),
        onClick = {
            scope.launch {
                // One try covers both the create and the reload. If reload throws, the field has
                // already been cleared and the error still lands in message.
                try {
                    // Same order as for groups: send the trimmed name, then clear the field, then
                    // reload.
                    api.createTeacher(TeacherCreate(fullName = newTeacherName.value.trim()))
                    // Kept when createTeacher throws, so the name can be resubmitted.
                    newTeacherName.value = ""
                    // reload takes scope before api, the reverse of createGroupAndReload's first
                    // two arguments, so keep the order when editing either call.
                    reload(
                        scope,
                        api,
                        users,
                        groups,
                        teachers,
                        practices,
                        ctGroupId,
                        practiceGroupId,
                        portalGroupId,
                        portalUrl,
                        portalTitle,
                        message
                    )
                } catch (e: Exception) {
                    // A null e.message sets message to null.
                    message.value = e.message
                }
            }
        },
    ) {
        Text("Добавить преподавателя")
    }
}
