/*
 * Stateless icon button: the caller owns the theme flag and gets every tap through the callback.
 */
package ru.pritemex.schedule.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun ThemeToggleButton(darkTheme: Boolean, onToggleTheme: () -> Unit) {
    IconButton(onClick = onToggleTheme) {
        // The icon and its content description both name the opposite theme, so dark mode shows
        // the light-mode icon.
        Icon(
            if (darkTheme) Icons.Filled.LightMode else Icons.Filled.DarkMode,
            contentDescription = if (darkTheme) "Светлая тема" else "Тёмная тема",
        )
    }
}
