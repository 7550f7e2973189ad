/*
 * Shows the dispatcher screen, which uploads a substitutions document for a server preview and
 * lists the substitutions the server returns for the dispatcher. All screen state lives in
 * remembered mutable states created here and is shared by reference with the child composables.
 * The document picker reads the chosen file, sends it as multipart form data, and stores the
 * returned rows and import date. A separate coroutine fills the day list once when the screen
 * enters composition. Errors from either request land in the same message state instead of being
 * thrown.
 */
package ru.pritemex.schedule.ui.dispatcher

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.api.serverMessage
import ru.pritemex.schedule.data.model.ImportPreviewRow
import ru.pritemex.schedule.data.model.SubstitutionOut
import ru.pritemex.schedule.data.session.SessionUi

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DispatcherScreen(
    me: SessionUi,
    api: ApiService,
    onLogout: () -> Unit,
    darkTheme: Boolean = true,
    onToggleTheme: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each holder is remembered, so values survive recomposition but reset when the screen leaves
    // composition; the children receive the holders themselves and can write to them.
    val previewRows = remember { mutableStateOf<List<ImportPreviewRow>>(emptyList()) }
    val previewDate = remember { mutableStateOf<String?>(null) }
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val daySubs = remember { mutableStateOf<List<SubstitutionOut>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }

    // Fire-and-forget reload that replaces the whole day list on success; on failure the old list
    // stays and only the message changes, with no loading flag involved.
    fun reloadDay() {
        scope.launch {
            try {
                daySubs.value = api.listDispatcherSubstitutions()
            } catch (e: Exception) {
                message.value = e.message
            }
        }
    }

    // Loads the entire file into memory before building the part, so file size directly bounds
    // memory use.
    fun uriToPart(
        context: Context,
        uri: Uri,
    ): MultipartBody.Part {
        val input = context.contentResolver.openInputStream(uri)
        // A null stream from the resolver becomes an exception here, which the picker coroutine
        // catches and shows as the message.
        val bytes = input?.use { it.readBytes() } ?: throw IllegalStateException("Не удалось прочитать файл")
        val body =
            bytes.toRequestBody(
                DOCX_MIME.toMediaTypeOrNull(),
            )
        // Keeps only the text after the last slash, so a segment such as "primary:Docs/subs.docx"
        // becomes "subs.docx"; the fixed name is used only when there is no segment.
        val filename = uri.lastPathSegment?.substringAfterLast('/') ?: "substitutions.docx"
        return MultipartBody.Part.createFormData("file", filename, body)
    }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        reloadDay()
    }

    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            uri ?: return@rememberLauncherForActivityResult
            selectedUri.value = uri
            scope.launch {
                // Set inside the coroutine and cleared in finally, so the flag drops even when
                // reading or the request fails.
                loading.value = true
                try {
                    val part = uriToPart(context, uri)
                    val res = api.previewSubstitutions(part)
                    previewRows.value = res.rows
                    previewDate.value = res.targetDate
                    // A successful preview clears any earlier error text.
                    message.value = null
                } catch (e: Exception) {
                    message.value = e.serverMessage()
                } finally {
                    loading.value = false
                }
            }
        }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DispatcherTitle(me) },
                actions =
                    {
                        DispatcherActions(
                            darkTheme,
                            onToggleTheme,
                            onLogout,
                        )
                    },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
            )
        },
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                DispatcherImportSection(picker, scope, api, context, loading, previewDate, message, selectedUri, previewRows, daySubs)
            }
            // Rows are addressed by index into the current list value, so the count and contents
            // come from the same snapshot on each recomposition.
            items(previewRows.value.size) { idx ->
                DispatcherPreviewItem(previewRows, idx)
            }
            // The header always appears, even when the day list is empty.
            item { DispatcherDayHeader() }
            items(daySubs.value.size) { idx ->
                DispatcherDayItem(daySubs, idx)
            }
        }
    }
}
