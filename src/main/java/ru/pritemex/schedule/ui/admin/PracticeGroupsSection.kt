/*
 * Renders the admin block for group practice periods inside a lazy list item. A dropdown picks the
 * group into practiceGroupId, and three text fields hold start, end and note. The add button
 * launches a coroutine on the given scope that runs PracticeCreateAction with those states. Below
 * the form, up to 15 entries of the practices list are rendered as cards through
 * PracticePeriodItem. The users, teachers, ctGroupId and portal states are not read by this
 * composable itself; they are handed to the action and the item builders together with the other
 * shared states.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

/**
 * Admin list item for group practice periods: a group picker, start/end/note fields,
 * a button that creates the period and the first 15 existing periods as cards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LazyItemScope.PracticeGroupsSection(
    scope: CoroutineScope,
    api: ApiService,
    practiceGroupExpanded: MutableState<Boolean>,
    groups: MutableState<List<GroupOut>>,
    practiceGroupId: MutableState<Int?>,
    practiceStart: MutableState<String>,
    practiceEnd: MutableState<String>,
    practiceNote: MutableState<String>,
    message: MutableState<String?>,
    users: MutableState<List<UserOut>>,
    teachers: MutableState<List<TeacherOut>>,
    practices: MutableState<List<PracticePeriodOut>>,
    ctGroupId: MutableState<Int?>,
    portalGroupId: MutableState<Int?>,
    portalUrl: MutableState<String>,
    portalTitle: MutableState<String>,
) {
    Text(
        "Практика групп",
        style = MaterialTheme.typography.titleMedium,
    )
    ExposedDropdownMenuBox(
        expanded = practiceGroupExpanded.value,
        onExpandedChange = { practiceGroupExpanded.value = it },
    ) {
        // The dropdown content is built from the group list, the selected id and the expanded
        // flag, then invoked with the menu box scope as its argument. Picking a group and opening
        // or closing the menu therefore write to the same states the box reads.
        PracticeGroupDropdownContent(groups, practiceGroupId, practiceGroupExpanded)(this)
    }
    OutlinedTextField(
        value = practiceStart.value,
        onValueChange = { practiceStart.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Начало") },
    )
    OutlinedTextField(
        value = practiceEnd.value,
        onValueChange = { practiceEnd.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Окончание") },
    )
    OutlinedTextField(
        value = practiceNote.value,
        onValueChange = { practiceNote.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Примечание") },
    )
    // Adding requires a selected group and non-blank start and end text, while the note may stay
    // empty. The start and end text is not checked as a date here. For example, group 3 with start
    // "x" and end "y" enables the button.
    val enabled = practiceGroupId.value != null &&
        practiceStart.value.isNotBlank() &&
        practiceEnd.value.isNotBlank()
    Button(
        onClick = {
            practiceGroupId.value?.let { gid ->
                scope.launch {
                    // The group id captured by let is passed as a plain value, so a later change
                    // to the selection does not affect a request already launched. The remaining
                    // states are passed through so the action can clear fields, report errors and
                    // refresh the lists. The trailing parentheses invoke the object built from
                    // these arguments.
                    PracticeCreateAction(
                        api,
                        gid,
                        practiceStart,
                        practiceEnd,
                        practiceNote,
                        message,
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
                    )()
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        Text("Добавить")
    }
    // The practices state is read during composition, so replacing the list (for example after a
    // reload) recomposes these cards. Only the first 15 entries in list order are shown. For
    // example, a list of 20 periods shows entries 0 through 14.
    practices.value.take(15).forEach { p ->
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            // Each card builds its own PracticePeriodItem with the same shared states, so actions
            // taken from a card can update the message and the lists that this section shows.
            with(PracticePeriodItem(
                p,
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
                message,
            )) { Content() }
        }
    }
}
