/*
 * Sealed choice of schedule focus: a fieldless Mine case, or a group or teacher carrying an id and
 * label.
 */
package ru.pritemex.schedule.ui.schedule

sealed class ScheduleFocus {
    data object Mine : ScheduleFocus()
    data class Group(val id: Int, val label: String) : ScheduleFocus()
    data class Teacher(val id: Int, val label: String) : ScheduleFocus()
}
