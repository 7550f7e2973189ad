/*
 * Deletes one practice period by its id through the API. Only if that succeeds does it call reload
 * with the shared admin state holders. Errors from either step are stored in message as the
 * exception text.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

internal class PracticeDeleteAction(
    private val api: ApiService,
    private val practice: PracticePeriodOut,
    private val scope: CoroutineScope,
    private val users: MutableState<List<UserOut>>,
    private val groups: MutableState<List<GroupOut>>,
    private val teachers: MutableState<List<TeacherOut>>,
    private val practices: MutableState<List<PracticePeriodOut>>,
    private val ctGroupId: MutableState<Int?>,
    private val practiceGroupId: MutableState<Int?>,
    private val portalGroupId: MutableState<Int?>,
    private val portalUrl: MutableState<String>,
    private val portalTitle: MutableState<String>,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            // The id comes from the practice captured at construction, so each instance deletes
            // only that one entry.
            api.deletePractice(practice.id)
        } catch (e: Exception) {
            message.value = e.message
            // Returning here skips reload after a failed delete, so this action leaves the list
            // state untouched.
            return
        }
        try {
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
            // This action sets no success text of its own. Its only direct write to message is the
            // exception text from a failed step.
            message.value = e.message
        }
    }
}
