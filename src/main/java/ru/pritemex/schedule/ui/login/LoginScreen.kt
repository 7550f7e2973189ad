/*
 * Shows the login form with login, password and server address fields, and a theme toggle in the
 * top bar. On first composition the address field is filled from the app's stored server URL,
 * unless the user has already typed one. Pressing the button stores the typed address in the app,
 * calls repository.login, and on success calls onLoginSuccess. HTTP 401 shows a fixed
 * wrong-credentials text, other HTTP errors show serverMessage(), and any other exception shows
 * its message or class name. A loading flag disables the button while an attempt runs.
 */
package ru.pritemex.schedule.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.pritemex.schedule.PritemexApp
import ru.pritemex.schedule.data.api.serverMessage
import ru.pritemex.schedule.data.repository.ScheduleRepository
import ru.pritemex.schedule.ui.components.ThemeToggleButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    repository: ScheduleRepository,
    onLoginSuccess: () -> Unit,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
) {
    // The cast requires the application class to be PritemexApp; otherwise composition fails with
    // a ClassCastException.
    val app = LocalContext.current.applicationContext as PritemexApp
    val scope = rememberCoroutineScope()
    // These are held with remember, so they survive recomposition but start empty again if the
    // screen is created anew.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The stored address may arrive after the user has typed; an edit is never overwritten.
    LaunchedEffect(Unit) {
        val url = app.currentServerUrl()
        if (server.isEmpty()) server = url
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Вход") },
                actions = { ThemeToggleButton(darkTheme, onToggleTheme) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    actionIconContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = login,
                onValueChange = { login = it },
                label = { Text("Логин") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Пароль") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = server,
                onValueChange = { server = it },
                label = { Text("Адрес сервера") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only login and password must be non-blank. The server field is not checked, so a
            // blank address is passed on as typed.
            Button(
                onClick = {
                    scope.launch {
                        loading = true
                        // Clearing first keeps an old error from staying on screen while the new
                        // attempt runs.
                        error = null
                        try {
                            // The address is stored before login so that the login request uses
                            // what was typed. It has been stored even if login then fails.
                            app.updateServerUrl(server)
                            repository.login(login, password)
                            // Reached only when login returned without throwing.
                            onLoginSuccess()
                        } catch (e: HttpException) {
                            // A 401 gets a fixed message instead of the server's text; every other
                            // HTTP status goes through serverMessage().
                            error = if (e.code() == 401) {
                                "Неверный логин или пароль"
                            } else {
                                e.serverMessage()
                            }
                        } catch (e: Exception) {
                            // When an exception has no message, its class name is shown instead,
                            // such as "IOException".
                            error = e.message ?: e::class.java.simpleName
                        } finally {
                            // Runs after onLoginSuccess as well as after failures, so the button
                            // is re-enabled in every case.
                            loading = false
                        }
                    }
                },
                enabled = login.isNotBlank() && password.isNotBlank() && !loading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Войти") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
