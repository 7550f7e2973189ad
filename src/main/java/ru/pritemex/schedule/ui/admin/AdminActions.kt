/*
 * The admin screen's items call these helpers to load the lists, create a user and send a
 * broadcast. Each one reads and writes Compose MutableState holders that the caller owns, so
 * results appear on the next recomposition. Failures are caught, turned into text by serverMessage
 * and written to a message or status holder rather than rethrown. reload starts its own coroutine,
 * so a caller that awaits onCreateUser does not wait for the lists.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.api.serverMessage
import ru.pritemex.schedule.data.model.BroadcastRequest
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserCreate
import ru.pritemex.schedule.data.model.UserOut

/**
 * Loads the four admin lists in scope. A group selection that is unset or no longer exists moves
 * to the first group, and the portal fields take the portal group's saved values.
 */
internal fun reload(
    scope: CoroutineScope,
    api: ApiService,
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
    // Launches and returns at once, so code after a call to reload runs before any list has
    // arrived.
    scope.launch {
        try {
            // The four calls run one after another. If one throws, the lists fetched before it
            // keep their new values and the rest keep their old ones.
            users.value = api.listUsers()
            groups.value = api.listGroups()
            teachers.value = api.listTeachers()
            practices.value = api.listPractice()
            val firstId = groups.value.firstOrNull()?.id
            // Any selection that matches no loaded group is reset. For example, groups 3 and 7
            // with a selection of 9 gives 3, a null selection also gives 3, and with no groups
            // every selection becomes null.
            listOf(ctGroupId, practiceGroupId, portalGroupId).forEach { selected ->
                if (groups.value.none { it.id == selected.value }) selected.value = firstId
            }
            // This runs after the reset above, so the portal fields follow the corrected
            // selection, and any portal text typed but not saved is replaced on every reload.
            val portalGroup = groups.value.firstOrNull { it.id == portalGroupId.value }
            portalUrl.value = portalGroup?.portalUrl ?: ""
            portalTitle.value = portalGroup?.portalTitle ?: ""
        } catch (e: Exception) {
            message.value = e.serverMessage()
        }
    }
}

/** Creates a user from the form; on success clears the form and reloads, on failure keeps it. */
internal suspend fun onCreateUser(
    api: ApiService,
    newUsername: MutableState<String>,
    newPassword: MutableState<String>,
    newFullName: MutableState<String>,
    role: MutableState<String>,
    selectedGroupId: MutableState<Int?>,
    selectedTeacherId: MutableState<Int?>,
    message: MutableState<String?>,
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
) {
    try {
        api.createUser(
            UserCreate(
                username = newUsername.value.trim(),
                password = newPassword.value,
                fullName = newFullName.value.trim(),
                role = role.value,
                // Only a student gets a group and only a teacher a teacher record.
                groupId = selectedGroupId.value.takeIf { role.value == "student" },
                teacherId = selectedTeacherId.value.takeIf { role.value == "teacher" },
            ),
        )
        // Cleared only after createUser returns. The role and the group and teacher selections
        // stay as they were.
        newUsername.value = ""
        newPassword.value = ""
        newFullName.value = ""
        message.value = "Пользователь создан"
        // The success text is set before the reload runs, so a failing reload replaces it with the
        // error.
        reload(scope, api, users, groups, teachers, practices, ctGroupId, practiceGroupId, portalGroupId, portalUrl, portalTitle, message)
    } catch (e: Exception) {
        message.value = e.serverMessage()
    }
}

/** Sends the broadcast; the status text and its colour flag report the result. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun sendBroadcast(
    api: ApiService,
    broadcastBusy: MutableState<Boolean>,
    broadcastStatus: MutableState<String?>,
    broadcastOk: MutableState<Boolean>,
    broadcastTitle: MutableState<String>,
    broadcastBody: MutableState<String>,
    broadcastAudience: MutableState<String>,
    message: MutableState<String?>,
) {
    // Set before the call and cleared in finally, so the busy flag covers the whole request
    // whether it succeeds or throws.
    broadcastBusy.value = true
    try {
        val res = api.broadcast(
            BroadcastRequest(broadcastTitle.value.trim(), broadcastBody.value.trim(), broadcastAudience.value),
        )
        // On success the title and body are emptied but the audience stays. On failure both are
        // kept so the admin can retry.
        broadcastStatus.value = res.message
        broadcastOk.value = true
        broadcastTitle.value = ""
        broadcastBody.value = ""
    } catch (e: Exception) {
        broadcastStatus.value = e.serverMessage()
        broadcastOk.value = false
    } finally {
        broadcastBusy.value = false
    }
}
