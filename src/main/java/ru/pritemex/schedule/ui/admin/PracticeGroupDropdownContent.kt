/*
 * Draws the practice form's group picker inside an ExposedDropdownMenuBox. A read-only text field
 * shows the selected group's name, and a menu lists the groups. Selection and open state live in
 * the passed MutableStates, so picking an item writes practiceGroupId and closes the menu, and the
 * field then recomposes with the new name.
 */
package ru.pritemex.schedule.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ru.pritemex.schedule.data.model.GroupOut

@OptIn(ExperimentalMaterial3Api::class)
internal class PracticeGroupDropdownContent(
    private val groups: MutableState<List<GroupOut>>,
    private val practiceGroupId: MutableState<Int?>,
    private val practiceGroupExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // The name is looked up by id on each recomposition. If nothing is selected or the id is
        // not in groups, the field shows empty text.
        val name = groups.value.firstOrNull { it.id == practiceGroupId.value }?.name ?: ""
        // menuAnchor is available only on the box scope, so the modifier is built with(scope) to
        // anchor the menu to this field.
        val modifier = with(scope) { Modifier.menuAnchor() }.fillMaxWidth()
        OutlinedTextField(
            value = name,
            onValueChange = {},
            modifier = modifier,
            readOnly = true,
            label = { Text("Группа") },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = practiceGroupExpanded.value)
            }
        )
        // Dismissing the menu closes it without changing the selection.
        scope.ExposedDropdownMenu(
            expanded = practiceGroupExpanded.value,
            onDismissRequest = {
                practiceGroupExpanded.value = false
            }
        ) {
            // Items follow the order of groups, and an empty list gives an empty menu.
            groups.value.forEach { group ->
                DropdownMenuItem(
                    text = { Text(group.name) },
                    onClick = {
                        practiceGroupId.value = group.id
                        practiceGroupExpanded.value = false
                    }
                )
            }
        }
    }
}
