/*
 * Shows one practice period in the admin screen as a small column with its group, dates, optional
 * note and a delete button. Clicking the button launches a coroutine on the given scope that
 * builds and invokes PracticeDeleteAction, passing it the API, this period and every shared state
 * holder.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

/**
 * The MutableState fields are never read here; they are only passed through to
 * PracticeDeleteAction, so any writes it makes reach whatever holds the same states.
 */
internal class PracticePeriodItem(
    private val practice: PracticePeriodOut,
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val users: MutableState<List<UserOut>>,
    private val groups: MutableState<List<GroupOut>>,
    private val teachers: MutableState<List<TeacherOut>>,
    private val practices: MutableState<List<PracticePeriodOut>>,
    private val ctGroupId: MutableState<Int?>,
    private val practiceGroupId: MutableState<Int?>,
    private val portalGroupId: MutableState<Int?>,
    private val portalUrl: MutableState<String>,
    private val portalTitle: MutableState<String>,
    private val message: MutableState<String?>
) {
    /**
     * The ColumnScope receiver means this can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("${practice.groupName}: ${practice.startDate} — ${practice.endDate}", fontWeight = FontWeight.SemiBold)
            // The note is shown only when it is non-null and not blank, so an empty or
            // whitespace-only note adds no Text.
            practice.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // The handler is remembered by scope, api and practice, so it is rebuilt only when one
            // of these changes. The state holders are not keys, so it keeps the ones captured at
            // that time.
            OutlinedButton(onClick = remember(scope, api, practice) {
                {
                    // The action is built and then invoked with () inside the launched coroutine,
                    // off the click callback. Each click launches a new run.
                    scope.launch { PracticeDeleteAction(api, practice, scope, users, groups, teachers, practices, ctGroupId, practiceGroupId, portalGroupId, portalUrl, portalTitle, message)() }
                }
            }) { Text(text = "Удалить") }
        }
    }
}
