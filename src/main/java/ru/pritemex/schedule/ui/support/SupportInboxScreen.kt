package ru.pritemex.schedule.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.pritemex.schedule.data.api.ApiService
import ru.pritemex.schedule.data.api.serverMessage
import ru.pritemex.schedule.data.model.TicketOut
import ru.pritemex.schedule.data.model.TicketStatusUpdate
import ru.pritemex.schedule.data.session.SessionUi
import ru.pritemex.schedule.ui.components.ThemeToggleButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportInboxScreen(
    me: SessionUi,
    api: ApiService,
    onLogout: () -> Unit,
    darkTheme: Boolean = true,
    onToggleTheme: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val tickets = remember { mutableStateOf<List<TicketOut>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs the optional update, then reloads the inbox; a failure keeps the old list.
    fun reload(update: (suspend () -> Unit)? = null) {
        scope.launch {
            try {
                update?.invoke()
                tickets.value = api.ticketsInbox()
                error.value = null
            } catch (e: Exception) {
                error.value = e.serverMessage()
            }
        }
    }

    LaunchedEffect(Unit) {
        reload()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Заявки")
                        Text(
                            if (me.role == "it_support") "IT-поддержка" else "Хозяйственная служба",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                actions = {
                    ThemeToggleButton(darkTheme, onToggleTheme)
                    IconButton(onClick = onLogout) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Выйти")
                    }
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
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            items(tickets.value.size) { idx ->
                val t = tickets.value[idx]
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${kindLabel(t.kind)} · ${statusLabel(t.status)}", fontWeight = FontWeight.SemiBold)
                        Text(t.message)
                        Text("${t.createdByName ?: "—"} · ${t.createdAt}", style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { reload { api.updateTicket(t.id, TicketStatusUpdate("in_progress")) } }) {
                                Text("В работу")
                            }
                            Button(onClick = { reload { api.updateTicket(t.id, TicketStatusUpdate("done")) } }) {
                                Text("Готово")
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun kindLabel(kind: String): String =
    when (kind) {
        "it" -> "IT"
        "facility" -> "Хозчасть"
        else -> kind
    }

private fun statusLabel(status: String): String =
    when (status) {
        "new" -> "Новая"
        "in_progress" -> "В работе"
        "done" -> "Выполнена"
        else -> status
    }
