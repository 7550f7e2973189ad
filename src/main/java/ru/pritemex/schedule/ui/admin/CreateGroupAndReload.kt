/*
 * Sends a create-group request with the trimmed name from the input field, clears that field once
 * the request returns, and then calls reload with the shared admin states so the lists and
 * selections are refreshed. An exception thrown by the create call or by reload itself is caught
 * and its text is put into the message state.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.GroupCreate
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

internal suspend fun createGroupAndReload(
    api: ApiService,
    newGroupName: MutableState<String>,
    scope: CoroutineScope,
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
) {
    try {
        // Only surrounding whitespace is removed here. A blank name is not rejected in this
        // function and is sent as an empty string.
        api.createGroup(GroupCreate(newGroupName.value.trim()))
        // The field is cleared only after createGroup returns without throwing, so a failed
        // request leaves the typed name in place.
        newGroupName.value = ""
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
        // Exception.message is nullable, so the message state can be set to null here.
        message.value = e.message
    }
}
