/*
 * Picks the top-level screen from the stored session. With no session it shows login. Otherwise it
 * routes on the session's role string to the dispatcher screen, the support inbox, a three-tab
 * admin shell or the schedule screen. The admin tab choice is held in remembered state that the
 * tab bar, AdminScreen's shortcuts and logout all read or write. Every branch receives the same
 * theme flag and toggle. When the session flow emits a new value, this composable recomposes and
 * picks the matching branch.
 */
package ru.pritemex.schedule.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pritemex.schedule.PritemexApp
import ru.pritemex.schedule.ui.admin.AdminScreen
import ru.pritemex.schedule.ui.dispatcher.DispatcherScreen
import ru.pritemex.schedule.ui.login.LoginScreen
import ru.pritemex.schedule.ui.schedule.TodayScreen
import ru.pritemex.schedule.ui.support.SupportInboxScreen

@Composable
fun AppRoot(
    app: PritemexApp,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
) {
    // Because of the null initial value, the first frame renders LoginScreen until the store
    // emits, even when a session is already saved.
    val session = app.sessionStore.sessionFlow.collectAsState(initial = null)
    // Starts on Manage, so an admin first sees the management tab. The value survives
    // recompositions of this composable.
    val adminTab = remember { mutableStateOf(AdminTab.Manage) }
    // Logout coroutines run in this scope, which is cancelled if AppRoot leaves composition.
    val scope = rememberCoroutineScope()
    val ui = session.value

    if (ui == null) {
        // The success callback only syncs the push token. Leaving this screen depends on the
        // session value changing, not on this callback.
        LoginScreen(
            repository = app.repository,
            onLoginSuccess = { app.syncFcmToken() },
            darkTheme = darkTheme,
            onToggleTheme = onToggleTheme,
        )
        // Returning here keeps the role routing below from running while there is no session.
        return
    }

    // Roles are compared as exact strings. Any role not listed, including one that differs only in
    // letter case, falls through to the else branch.
    when (ui.role) {
        "dispatcher" -> {
            DispatcherScreen(
                me = ui,
                api = app.api,
                onLogout = { logout(scope, app, adminTab) },
                darkTheme = darkTheme,
                onToggleTheme = onToggleTheme,
            )
        }
        "facility_support", "it_support" -> {
            // Both support roles share one inbox screen. The screen receives the session, so it
            // can tell them apart.
            SupportInboxScreen(
                me = ui,
                api = app.api,
                onLogout = { logout(scope, app, adminTab) },
                darkTheme = darkTheme,
                onToggleTheme = onToggleTheme,
            )
        }
        "admin" -> {
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        // Each tab item compares itself with adminTab and writes to it on click,
                        // which recomposes the content below.
                        NavigationBarItem(
                            selected = adminTab.value == AdminTab.Schedule,
                            onClick = { adminTab.value = AdminTab.Schedule },
                            icon = { Icon(Icons.Filled.CalendarToday, contentDescription = "Расписание") },
                            label = { Text("Расписание") },
                        )
                        NavigationBarItem(
                            selected = adminTab.value == AdminTab.Substitutions,
                            onClick = { adminTab.value = AdminTab.Substitutions },
                            icon = { Icon(Icons.Filled.Tune, contentDescription = "Диспетчер") },
                            label = { Text("Замены") },
                        )
                        NavigationBarItem(
                            selected = adminTab.value == AdminTab.Manage,
                            onClick = { adminTab.value = AdminTab.Manage },
                            icon = { Icon(Icons.Filled.AdminPanelSettings, contentDescription = "Админ") },
                            label = { Text("Админ") },
                        )
                    }
                },
            ) { padding ->
                Box(Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                    // Only the selected tab's screen is composed, so switching tabs drops the
                    // state held inside the screen that was left.
                    when (adminTab.value) {
                        AdminTab.Schedule -> TodayScreen(
                            me = ui,
                            repository = app.repository,
                            onLogout = { logout(scope, app, adminTab) },
                            showDispatcherTab = true,
                            darkTheme = darkTheme,
                            onToggleTheme = onToggleTheme,
                        )
                        AdminTab.Substitutions -> DispatcherScreen(
                            me = ui,
                            api = app.api,
                            onLogout = { logout(scope, app, adminTab) },
                            darkTheme = darkTheme,
                            onToggleTheme = onToggleTheme,
                        )
                        // The two shortcuts change tabs by writing the same shared state as the
                        // bottom bar.
                        AdminTab.Manage -> AdminScreen(
                            me = ui,
                            api = app.api,
                            onLogout = { logout(scope, app, adminTab) },
                            onOpenDispatcher = { adminTab.value = AdminTab.Substitutions },
                            onOpenSchedule = { adminTab.value = AdminTab.Schedule },
                            darkTheme = darkTheme,
                            onToggleTheme = onToggleTheme,
                        )
                    }
                }
            }
        }
        else -> {
            // The fallback for unknown roles also gets showDispatcherTab set to true.
            TodayScreen(
                me = ui,
                repository = app.repository,
                onLogout = { logout(scope, app, adminTab) },
                showDispatcherTab = true,
                darkTheme = darkTheme,
                onToggleTheme = onToggleTheme,
            )
        }
    }
}

// Logs out and resets the admin tab for the next session
private fun logout(
    scope: CoroutineScope,
    app: PritemexApp,
    adminTab: MutableState<AdminTab>,
) {
    // A coroutine is launched because logout is called from plain click lambdas, and
    // repository.logout is called inside the coroutine.
    scope.launch {
        app.repository.logout()
        // Runs only after repository.logout returns. If that call throws, the tab is not reset.
        adminTab.value = AdminTab.Manage
    }
}
