package ru.pritemex.schedule.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Option button text, marked with a tick when it is the selected value. */
@Composable
internal fun AudienceOptionContent(label: String, value: String, selected: MutableState<String>) {
    Text(if (selected.value == value) "✓ $label" else label)
}

@Composable
internal fun BroadcastTitleLabel() {
    Text("Заголовок")
}

@Composable
internal fun BroadcastBodyLabel() {
    Text("Текст")
}

@Composable
internal fun SendButtonContent(broadcastBusy: MutableState<Boolean>) {
    Text(if (broadcastBusy.value) "Отправка…" else "Отправить")
}
