/*
 * Supplies the app's Material 3 theme from two fixed color schemes, one dark and one light.
 * PritemexTheme passes the device's dark setting to ThemeMode.isDark, so the device setting
 * decides only in System mode. It then wraps the content in MaterialTheme with the chosen scheme.
 */
package ru.pritemex.schedule.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Scheme used when the resolved mode is dark; color roles not set here keep the darkColorScheme
 * defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFE8A05A),
    onPrimary = Color(0xFF1A120C),
    secondary = Color(0xFF3ECF9A),
    onSecondary = Color(0xFF06281E),
    tertiary = Color(0xFF6BA3FF),
    background = Color(0xFF0E1219),
    onBackground = Color(0xFFF5F7FB),
    surface = Color(0xFF1C2433),
    onSurface = Color(0xFFF5F7FB),
    surfaceVariant = Color(0xFF2A3344),
    onSurfaceVariant = Color(0xFFC5CDDA),
    error = Color(0xFFFF7A7A),
    onError = Color(0xFF3B0000),
    outline = Color(0xFF8A93A5),
)

/**
 * Light counterpart; outline uses the same value as in the dark scheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1F4E8C),
    onPrimary = Color.White,
    secondary = Color(0xFFC45C26),
    onSecondary = Color.White,
    tertiary = Color(0xFF0E7C66),
    background = Color(0xFFEEF2F7),
    onBackground = Color(0xFF142033),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF142033),
    surfaceVariant = Color(0xFFE2E8F0),
    onSurfaceVariant = Color(0xFF445066),
    error = Color(0xFFC62828),
    onError = Color.White,
    outline = Color(0xFF8A93A5),
)

@Composable
fun PritemexTheme(
    themeMode: ThemeMode = ThemeMode.System,
    content: @Composable () -> Unit,
) {
    // For example, System on a device in dark mode gives true and DarkColors, while Light gives
    // false whatever the device says.
    val dark = themeMode.isDark(isSystemInDarkTheme())
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
