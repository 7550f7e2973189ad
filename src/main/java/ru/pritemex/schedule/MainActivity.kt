/*
 * Sets up the app's single screen: it turns on edge-to-edge drawing, asks for the notification
 * permission when needed, then shows the Compose UI. The theme is stored as a string in the app's
 * session store. It is collected as state, turned into a ThemeMode, and passed to AppRoot along
 * with the resolved dark flag. The toggle callback saves the next mode back to the store, and the
 * new value then flows back through the collected state to recompose the screen.
 */
package ru.pritemex.schedule

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import ru.pritemex.schedule.ui.AppRoot
import ru.pritemex.schedule.ui.theme.PritemexTheme
import ru.pritemex.schedule.ui.theme.ThemeMode

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so it exists before the activity starts; the result callback is empty,
     * so a denial is simply ignored.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        requestNotificationPermission()
        val app = application as PritemexApp
        setContent {
            // "system" is shown until the store emits its first stored value.
            val themeRaw by app.sessionStore.themeModeFlow.collectAsState(initial = "system")
            val themeMode = ThemeMode.fromStorage(themeRaw)
            val systemDark = isSystemInDarkTheme()
            val scope = rememberCoroutineScope()
            PritemexTheme(themeMode) {
                val darkMode = themeMode.isDark(systemDark)
                AppRoot(
                    app,
                    darkMode,
                    {
                        // The toggle is given the darkness now in effect, which includes the
                        // system setting when the mode follows it, so it flips what the user
                        // actually sees.
                        val next = themeMode.toggle(themeMode.isDark(systemDark))
                        scope.launch { app.sessionStore.saveThemeMode(next.storageValue()) }
                    }
                )
            }
        }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // The permission is only requested when it is not already granted, and only on Android
            // 13 and later, where it is a runtime permission.
            if (!granted) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
