/*
 * Sends one group's portal link and title to the API, then refreshes every admin list through the
 * same shared screen states. Success or failure is reported only through the message state;
 * exceptions are caught here and never rethrown.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.GroupPortalUpdate
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

/** Saves the group's portal link and title (blank values become null), then reloads the admin data. */
internal suspend fun saveAdminPortal(
    api: ApiService,
    id: Int,
    portalUrl: MutableState<String>,
    portalTitle: MutableState<String>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    users: MutableState<List<UserOut>>,
    groups: MutableState<List<GroupOut>>,
    teachers: MutableState<List<TeacherOut>>,
    practices: MutableState<List<PracticePeriodOut>>,
    ctGroupId: MutableState<Int?>,
    practiceGroupId: MutableState<Int?>,
    portalGroupId: MutableState<Int?>,
) {
    try {
        // Values are trimmed before the blank check, so "  x " is sent as "x".
        api.setGroupPortal(
            id,
            GroupPortalUpdate(
                portalUrl.value.trim().takeIf { it.isNotBlank() },
                portalTitle.value.trim().takeIf { it.isNotBlank() },
            ),
        )
        // Set only after the API call returns; if it throws, this line is skipped.
        message.value = "Ссылка портала сохранена"
        // The edit fields and selected group ids are passed along with the lists, so the refresh
        // can update them as well.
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
            message,
        )
    } catch (e: Exception) {
        // A null exception message clears the shown message rather than leaving the previous text.
        message.value = e.message
    }
}
