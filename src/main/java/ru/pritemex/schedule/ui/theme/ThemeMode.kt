/*
 * Three theme choices, each with its dark rule and a string form for saving and restoring.
 */
package ru.pritemex.schedule.ui.theme

enum class ThemeMode {
    Light,
    Dark,
    System;

    fun isDark(systemDark: Boolean): Boolean = when (this) {
        Light -> false
        Dark -> true
        System -> systemDark
    }

    /**
     * Ignores the current mode and flips the rendered darkness, so toggling from System always
     * yields an explicit mode.
     */
    fun toggle(currentlyDark: Boolean): ThemeMode =
        if (currentlyDark) Light else Dark

    fun storageValue(): String = when (this) {
        Light -> "light"
        Dark -> "dark"
        System -> "system"
    }

    companion object {
        /**
         * Inverse of storageValue; null or any unknown string falls back to System.
         */
        fun fromStorage(value: String?): ThemeMode = when (value) {
            "light" -> Light
            "dark" -> Dark
            else -> System
        }
    }
}
