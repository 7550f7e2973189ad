/*
 * Renders one lesson slot as a Material 3 card, choosing its tint, status chip and visible lines
 * from the isCancelled and isSubstituted flags. Wherever both flags are tested, cancellation is
 * checked first, so a slot with both reads as cancelled. Optional text fields appear only when
 * non-null and non-blank.
 */
package ru.pritemex.schedule.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.pritemex.schedule.data.model.LessonSlotOut

@Composable
fun LessonCard(lesson: LessonSlotOut) {
    // If both flags are set the slot gets errorContainer; if neither is set it falls back to
    // surface.
    val container = when {
        lesson.isCancelled -> MaterialTheme.colorScheme.errorContainer
        lesson.isSubstituted -> MaterialTheme.colorScheme.secondaryContainer
        else -> MaterialTheme.colorScheme.surface
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = container),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // SpaceBetween pins the period title to the left edge and any status chip to the
            // right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "Пара ${lesson.period}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // This uses the same precedence as the container colour, and with neither flag no
                // chip is emitted. The chips' onClick handlers do nothing, so they act only as
                // status labels.
                when {
                    lesson.isCancelled -> AssistChip(
                        onClick = {},
                        label = { Text("ОТМЕНА") },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            labelColor = MaterialTheme.colorScheme.onError,
                        ),
                    )
                    lesson.isSubstituted -> AssistChip(
                        onClick = {},
                        label = { Text("ЗАМЕНА") },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = MaterialTheme.colorScheme.secondary,
                            labelColor = MaterialTheme.colorScheme.onSecondary,
                        ),
                    )
                }
            }

            // A cancelled slot shows a fixed notice here instead of its subject.
            Text(
                if (lesson.isCancelled) "Занятие отменено" else lesson.subject,
                style = MaterialTheme.typography.titleLarge,
            )

            // Teacher and room are hidden for cancelled slots, and the room line also needs a
            // non-blank value.
            if (!lesson.isCancelled) {
                Text("Преподаватель: ${lesson.teacher}")
                if (!lesson.room.isNullOrBlank()) {
                    Text("Кабинет: ${lesson.room}")
                }
            }

            // The group line ignores both flags and depends only on group being non-blank.
            if (!lesson.group.isNullOrBlank()) {
                Text("Группа: ${lesson.group}")
            }

            // This line depends on isSubstituted alone, so it also shows on a slot that is
            // cancelled as well. A null originalTeacher prints as an empty string, so the text
            // ends with "/ ".
            if (lesson.isSubstituted) {
                if (!lesson.originalSubject.isNullOrBlank()) {
                    Text(
                        "Было: ${lesson.originalSubject} / ${lesson.originalTeacher ?: ""}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The note is drawn last, in the primary colour, whenever it is non-blank, whatever
            // the flags.
            if (!lesson.note.isNullOrBlank()) {
                Text(
                    lesson.note,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
