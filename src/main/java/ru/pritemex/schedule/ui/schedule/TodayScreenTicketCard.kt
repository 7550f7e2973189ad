/*
 * Builds a card for filing a ticket and sends it to the server. Two buttons pick the kind, "it" or
 * "facility", a text field edits the message, and a button launches sendTicket in the caller's
 * coroutine scope. All state lives in MutableState holders that the caller owns. The card both
 * reads them and writes them, so each change recomposes the card. The result of a send comes back
 * through ticketStatus and showReport.
 */
package ru.pritemex.schedule.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pritemex.schedule.PritemexApp
import ru.pritemex.schedule.data.api.serverMessage
import ru.pritemex.schedule.data.model.TicketCreate

@Composable
internal fun LazyItemScope.TodayScreenTicketCard(
    scope: CoroutineScope,
    app: PritemexApp,
    ticketKind: MutableState<String>,
    ticketMessage: MutableState<String>,
    ticketStatus: MutableState<String?>,
    showReport: MutableState<Boolean>,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Tapping a button only sets the kind; the checkmark moves because both label
                // helpers read the same state on recomposition.
                OutlinedButton(onClick = { ticketKind.value = "it" }) {
                    itButtonText(ticketKind)
                }
                OutlinedButton(onClick = { ticketKind.value = "facility" }) {
                    facilityButtonText(ticketKind)
                }
            }
            OutlinedTextField(
                value = ticketMessage.value,
                onValueChange = { ticketMessage.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Сообщение") },
            )
            // When the status is null, no line is shown; after a send, the confirmation or error
            // stays until something overwrites it.
            ticketStatus.value?.let { Text(it) }
            // The message must contain at least 3 non-blank characters to be sent
            val canSend = ticketMessage.value.trim().length >= 3
            Button(
                onClick = {
                    scope.launch {
                        // The state holders themselves are passed, not their values, so sendTicket
                        // reads the kind and text at send time and can write the result back into
                        // ticketStatus and showReport.
                        sendTicket(app, ticketKind, ticketMessage, ticketStatus, showReport)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSend,
            ) { Text("Отправить") }
        }
    }
}

// Sends the ticket; on success clears the text, hides the card and leaves a confirmation.
private suspend fun sendTicket(
    app: PritemexApp,
    ticketKind: MutableState<String>,
    ticketMessage: MutableState<String>,
    ticketStatus: MutableState<String?>,
    showReport: MutableState<Boolean>,
) {
    try {
        // The message is trimmed again here, so surrounding spaces are never sent, even though the
        // field still shows them.
        app.api.createTicket(TicketCreate(ticketKind.value, ticketMessage.value.trim()))
        // These resets run only if createTicket returned without throwing; the empty message also
        // disables the send button again.
        ticketMessage.value = ""
        showReport.value = false
        ticketStatus.value = "Заявка отправлена"
    } catch (e: Exception) {
        // On failure, the kind and the message are kept and the card stays shown, so the user can
        // retry.
        ticketStatus.value = e.serverMessage()
    }
}

@Composable
private fun itButtonText(ticketKind: MutableState<String>) {
    // The label compares against the same literal that the IT button stores, so the two strings
    // must stay identical.
    Text(if (ticketKind.value == "it") "✓ IT" else "IT")
}

@Composable
private fun facilityButtonText(ticketKind: MutableState<String>) {
    Text(if (ticketKind.value == "facility") "✓ Хозчасть" else "Хозчасть")
}
