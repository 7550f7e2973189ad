/*
 * Creates a practice period for one fixed group from the trimmed start, end and note text held in
 * Compose state. On success it sets a status message, clears the note and calls reload with the
 * shared admin state holders. A failure at either stage writes the exception message into message.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.model.GroupOut
import ru.pritemex.schedule.data.model.PracticePeriodCreate
import ru.pritemex.schedule.data.model.PracticePeriodOut
import ru.pritemex.schedule.data.model.TeacherOut
import ru.pritemex.schedule.data.model.UserOut

internal class PracticeCreateAction(
    private val api: ApiService,
    private val groupId: Int,
    private val practiceStart: MutableState<String>,
    private val practiceEnd: MutableState<String>,
    private val practiceNote: MutableState<String>,
    private val message: MutableState<String?>,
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
) {
    /**
     * Two separate try blocks keep the stages apart. If creation throws, the early return skips
     * the success text and reload, so the form keeps its input.
     */
    suspend operator fun invoke() {
        try {
            val trimmedStart = practiceStart.value.trim()
            val trimmedEnd = practiceEnd.value.trim()
            val trimmedNote = practiceNote.value.trim()
            // A blank note is sent as null
            val note = if (trimmedNote.isBlank()) null else trimmedNote
            // Start and end are sent as trimmed strings with no format check here.
            api.createPractice(PracticePeriodCreate(groupId, trimmedStart, trimmedEnd, note))
        } catch (e: Exception) {
            message.value = e.message
            return
        }
        try {
            message.value = "Практика добавлена"
            // Only the note is cleared, so start and end stay filled for the next entry.
            practiceNote.value = ""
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
            // A reload failure overwrites the success text with the exception message, which can
            // be null.
            message.value = e.message
        }
    }
}
