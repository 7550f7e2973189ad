/*
 * Renders a notification broadcast form inside a lazy list item: three audience buttons, title and
 * body fields, a send button and an optional status line. The composable keeps no state of its
 * own; every value lives in MutableState objects supplied by the caller, so reads here drive
 * recomposition and writes are visible to the caller. Pressing send launches sendBroadcast in the
 * caller's scope and hands it the same state objects, so its results appear here through
 * broadcastBusy, broadcastStatus and broadcastOk.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pritemex.schedule.data.api.ApiService

@Composable
internal fun LazyItemScope.BroadcastItem(
    scope: CoroutineScope,
    api: ApiService,
    broadcastAudience: MutableState<String>,
    broadcastTitle: MutableState<String>,
    broadcastBody: MutableState<String>,
    broadcastBusy: MutableState<Boolean>,
    broadcastStatus: MutableState<String?>,
    broadcastOk: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    Text("Рассылка уведомлений", style = MaterialTheme.typography.titleMedium)
    // Each option gets weight 1f, so the three buttons split the row width equally;
    // remember(value) keeps one click lambda per option across recompositions.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Audience selector: key sent to the server paired with its button label
        listOf(
            "all" to "Всем",
            "students" to "Студентам",
            "teachers" to "Педагогам",
        ).forEach { (value, label) ->
            OutlinedButton(
                onClick = remember(value) { { broadcastAudience.value = value } },
                modifier = Modifier.weight(1f),
                content = {
                    AudienceOptionContent(
                        label = label,
                        value = value,
                        selected = broadcastAudience,
                    )
                },
            )
        }
    }
    OutlinedTextField(
        value = broadcastTitle.value,
        onValueChange = remember { { text: String -> broadcastTitle.value = text } },
        modifier = Modifier.fillMaxWidth(),
        label = { BroadcastTitleLabel() },
    )
    OutlinedTextField(
        value = broadcastBody.value,
        onValueChange = remember { { text: String -> broadcastBody.value = text } },
        modifier = Modifier.fillMaxWidth(),
        label = { BroadcastBodyLabel() },
    )
    // Both fields must hold non-whitespace text; for example, title "Hi" with body "   " leaves
    // the button disabled.
    val enabled = !broadcastBusy.value && broadcastTitle.value.isNotBlank() && broadcastBody.value.isNotBlank()
    Button(
        onClick = remember(scope, api) {
            {
                // Ignore clicks while a broadcast is already being sent
                if (!broadcastBusy.value) {
                    // launch returns at once and the send runs in the caller's scope, so
                    // cancelling that scope also cancels an unfinished send.
                    scope.launch {
                        sendBroadcast(
                            api = api,
                            broadcastBusy = broadcastBusy,
                            broadcastStatus = broadcastStatus,
                            broadcastOk = broadcastOk,
                            broadcastTitle = broadcastTitle,
                            broadcastBody = broadcastBody,
                            broadcastAudience = broadcastAudience,
                            message = message,
                        )
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        content = { SendButtonContent(broadcastBusy = broadcastBusy) },
    )
    // A null status shows nothing; otherwise broadcastOk picks the color, tertiary when true and
    // error when false.
    broadcastStatus.value?.let { status ->
        Text(
            status,
            color = if (broadcastOk.value) {
                MaterialTheme.colorScheme.tertiary
            } else {
                MaterialTheme.colorScheme.error
            },
        )
    }
}
