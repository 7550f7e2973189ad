/*
 * Builds the dispatcher screen's pieces: a title, app-bar actions, a .docx substitution import
 * section, and cards for preview rows and for a day's substitutions. In the import section, the
 * picker is launched with the .docx type, and the chosen file, preview date and preview rows
 * arrive through the passed states. This file only reads those states, then clears them after a
 * successful import. Import re-reads the file, posts it with the optional date, shows the server's
 * message and refreshes daySubs. The item composables take a list state plus an index and read the
 * row at composition.
 */
package ru.pritemex.schedule.ui.dispatcher

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.api.serverMessage
import ru.pritemex.schedule.data.model.ImportPreviewRow
import ru.pritemex.schedule.data.model.SubstitutionOut
import ru.pritemex.schedule.data.session.SessionUi
import ru.pritemex.schedule.ui.components.ThemeToggleButton
import ru.pritemex.schedule.ui.components.uriPart

/**
 * The picker is launched with this as its only accepted type.
 */
internal const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

@Composable
fun DispatcherTitle(session: SessionUi) {
    Column {
        Text("Диспетчер")
        Text(session.fullName, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Emits the theme toggle followed by the logout icon, with no wrapping layout, so it fits inside a
 * caller's actions row.
 */
@Composable
fun DispatcherActions(
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onLogout: () -> Unit,
) {
    ThemeToggleButton(darkTheme, onToggleTheme)
    IconButton(onClick = onLogout) {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Выйти")
    }
}

@Composable
fun DispatcherImportSection(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    api: ApiService,
    context: Context,
    loading: MutableState<Boolean>,
    previewDate: MutableState<String?>,
    message: MutableState<String?>,
    selectedUri: MutableState<Uri?>,
    previewRows: MutableState<List<ImportPreviewRow>>,
    daySubs: MutableState<List<SubstitutionOut>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Импорт замен", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = { picker.launch(arrayOf(DOCX_MIME)) }) { Text("Выбрать .docx") }
        selectedUri.value?.let { Text("Файл: ${fileName(it)}") }
        previewDate.value?.let { Text("Дата замен: $it") }
        if (loading.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        message.value?.let { Text(it) }
        // Disabled until a file is chosen and while an import is running. A successful import
        // clears selectedUri, which disables the button again.
        Button(
            onClick = {
                val uri = selectedUri.value ?: return@Button
                scope.launch {
                    // Set before the try so that the finally below always resets it, on failure as
                    // well as success.
                    loading.value = true
                    try {
                        // The file is read again, so the import sends what the preview showed
                        // only if the file has not changed in between.
                        val part = uriPart(context, uri)
                        // The date goes as a text/plain part only when a preview date is known;
                        // otherwise null is passed for it.
                        val res = api.importSubstitutions(part, previewDate.value?.toRequestBody("text/plain".toMediaTypeOrNull()))
                        message.value = res.message
                        // Clearing the preview state removes the file and date labels and resets
                        // the section for the next file.
                        previewRows.value = emptyList()
                        previewDate.value = null
                        selectedUri.value = null
                        // If this refresh throws after a successful import, the catch replaces the
                        // server's success message with the error text.
                        daySubs.value = api.listDispatcherSubstitutions()
                    } catch (e: Exception) {
                        message.value = e.serverMessage()
                    } finally {
                        loading.value = false
                    }
                }
            },
            enabled = selectedUri.value != null && !loading.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Импортировать") }
    }
}

@Composable
fun DispatcherPreviewItem(
    previewRows: MutableState<List<ImportPreviewRow>>,
    idx: Int,
) {
    // idx must be inside the current list. If previewRows shrinks, for example to empty after an
    // import, while an item for idx 0 is still composed, this indexing throws, so the caller must
    // size its items from this same list.
    val row = previewRows.value[idx]
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("${row.group}, пара ${row.period}: ${row.type}", fontWeight = FontWeight.SemiBold)
            // details returns null when subject, teacher and room are all null or blank, so no
            // empty line is drawn.
            details(row.subject, row.teacher, row.room)?.let { Text(it) }
            // A note that is null or only whitespace gets no line.
            row.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
fun DispatcherDayHeader() {
    Text("Замены на день", style = MaterialTheme.typography.titleMedium)
}

@Composable
fun DispatcherDayItem(
    daySubs: MutableState<List<SubstitutionOut>>,
    idx: Int,
) {
    // The same bounds rule as for preview rows applies: idx must be inside daySubs.value.
    val sub = daySubs.value[idx]
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("${sub.date} · ${sub.groupName}, пара ${sub.period}: ${sub.type}", fontWeight = FontWeight.SemiBold)
            details(sub.newSubject, sub.newTeacher, sub.newRoom)?.let { Text(it) }
            sub.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

// Joins the non-blank parts, or null when there are none.
private fun details(vararg parts: String?): String? =
    parts.filterNot { it.isNullOrBlank() }.joinToString(" · ").ifEmpty { null }

/**
 * The text after the last slash is kept. For example, a segment "primary:Download/a.docx" gives
 * "a.docx", and a segment with no slash is kept whole. The fallback name is used only when the Uri
 * has no last segment.
 */
private fun fileName(uri: Uri): String = uri.lastPathSegment?.substringAfterLast('/') ?: "substitutions.docx"
