/*
 * Renders an admin list item for editing one group's portal title and URL and sending them to the
 * server. The label shows the group matching portalGroupId, or the first group when nothing
 * matches. A button steps the selection through the groups and reloads both text fields from the
 * chosen group. The sync button passes the shared state holders to saveAdminPortal in the given
 * scope.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

@Composable
internal fun LazyItemScope.AdminPortalItem(
    scope: CoroutineScope,
    api: ApiService,
    groups: MutableState<List<GroupOut>>,
    portalGroupId: MutableState<Int?>,
    portalUrl: MutableState<String>,
    portalTitle: MutableState<String>,
    message: MutableState<String?>,
    users: MutableState<List<UserOut>>,
    teachers: MutableState<List<TeacherOut>>,
    practices: MutableState<List<PracticePeriodOut>>,
    ctGroupId: MutableState<Int?>,
    practiceGroupId: MutableState<Int?>,
) {
    Text("Портал группы", style = MaterialTheme.typography.titleMedium)
    // This fallback only affects the label, so it can name the first group while portalGroupId is
    // still null, and saving is then skipped.
    val portalGroup = groups.value.firstOrNull { it.id == portalGroupId.value } ?: groups.value.firstOrNull()
    Text("Группа: ${portalGroup?.name ?: "-"}", style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(
            onClick = {
                val current = groups.value.indexOfFirst { it.id == portalGroupId.value }.coerceAtLeast(0)
                val next = groups.value.getOrNull((current + 1) % groups.value.size.coerceAtLeast(1))
                portalGroupId.value = next?.id
                portalUrl.value = next?.portalUrl ?: ""
                portalTitle.value = next?.portalTitle ?: ""
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Следующая группа") }
    }
    OutlinedTextField(
        value = portalTitle.value,
        onValueChange = { portalTitle.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Название портала") },
    )
    OutlinedTextField(
        value = portalUrl.value,
        onValueChange = { portalUrl.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("URL портала") },
    )
    // The group id is captured before launching, so the coroutine saves against the selection made
    // at click time. A null selection returns early without launching anything.
    Button(
        onClick = {
            val groupId = portalGroupId.value ?: return@Button
            scope.launch {
                saveAdminPortal(api, groupId, portalUrl, portalTitle, message, scope, users, groups, teachers, practices, ctGroupId, practiceGroupId, portalGroupId)
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Синхронизировать портал") }
    Text("Выбор группы: назначьте через список ниже или в веб-админке для всех групп.", style = MaterialTheme.typography.bodySmall)
}
