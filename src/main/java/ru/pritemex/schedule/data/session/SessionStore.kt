/*
 * Keeps the signed-in session, the theme choice and the server address in a Preferences DataStore
 * named "session" and exposes each as a flow. saveLogin writes the token and user fields in one
 * edit. saveAuthToken stores a token alone, so sessionFlow stays null until a role arrives. clear
 * wipes everything except the theme and server address.
 */
package ru.pritemex.schedule.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import ru.pritemex.schedule.data.model.UserOut

/**
 * Declared at top level so every SessionStore instance reads and writes the same store.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {

    private val tokenKey = stringPreferencesKey("token")
    private val roleKey = stringPreferencesKey("role")
    private val nameKey = stringPreferencesKey("full_name")
    private val usernameKey = stringPreferencesKey("username")
    private val groupNameKey = stringPreferencesKey("group_name")
    private val teacherNameKey = stringPreferencesKey("teacher_name")
    private val portalUrlKey = stringPreferencesKey("portal_url")
    private val portalTitleKey = stringPreferencesKey("portal_title")
    private val logoUrlKey = stringPreferencesKey("logo_url")
    private val apiBaseUrlKey = stringPreferencesKey("api_base_url")
    private val themeKey = stringPreferencesKey("theme_mode")

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }

    val themeModeFlow: Flow<String> = context.dataStore.data.map { it[themeKey] ?: "system" }

    val apiBaseUrlFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[apiBaseUrlKey] ?: "https://schedule.example/"
    }

    // Yields null when the token is absent or the role is blank. For example, after saveAuthToken
    // the role is removed, so the flow emits null even though a token exists.
    val sessionFlow: Flow<SessionUi?> = context.dataStore.data.map { prefs ->
        val t = prefs[tokenKey] ?: return@map null
        val r = prefs[roleKey].orEmpty()
        if (r.isBlank()) null else SessionUi(
            token = t,
            role = r,
            fullName = prefs[nameKey].orEmpty(),
            username = prefs[usernameKey].orEmpty(),
            groupName = prefs[groupNameKey],
            teacherName = prefs[teacherNameKey],
            portalUrl = prefs[portalUrlKey],
            portalTitle = prefs[portalTitleKey],
            logoUrl = prefs[logoUrlKey]
        )
    }

    suspend fun saveAuthToken(token: String) {
        // Dropping the profile fields in the same edit keeps an earlier user's name, group or
        // links from being shown with the new token.
        context.dataStore.edit { prefs ->
            prefs[tokenKey] = token
            prefs.remove(roleKey)
            prefs.remove(nameKey)
            prefs.remove(usernameKey)
            prefs.remove(groupNameKey)
            prefs.remove(teacherNameKey)
            prefs.remove(portalUrlKey)
            prefs.remove(portalTitleKey)
            prefs.remove(logoUrlKey)
        }
    }

    suspend fun saveLogin(token: String, user: UserOut) {
        context.dataStore.edit { prefs ->
            prefs[tokenKey] = token
            prefs[roleKey] = user.role
            prefs[nameKey] = user.fullName
            prefs[usernameKey] = user.username
            // A null field removes its key rather than leaving it untouched, so values from a
            // previous login do not survive.
            user.groupName?.let { prefs[groupNameKey] = it } ?: prefs.remove(groupNameKey)
            user.teacherName?.let { prefs[teacherNameKey] = it } ?: prefs.remove(teacherNameKey)
            user.portalUrl?.let { prefs[portalUrlKey] = it } ?: prefs.remove(portalUrlKey)
            user.portalTitle?.let { prefs[portalTitleKey] = it } ?: prefs.remove(portalTitleKey)
            // A blank logo address is treated as absent, so logoUrl comes back as null instead of
            // an empty string.
            if (user.logoUrl.isNotBlank()) {
                prefs[logoUrlKey] = user.logoUrl
            } else {
                prefs.remove(logoUrlKey)
            }
        }
    }

    suspend fun clear() {
        context.dataStore.edit { prefs ->
            val theme = prefs[themeKey]
            // The fallback is written back explicitly, so the server address is stored after
            // clear. The theme is restored only if it was set, and otherwise themeModeFlow falls
            // back to "system".
            val api = prefs[apiBaseUrlKey] ?: "https://schedule.example/"
            prefs.clear()
            prefs[apiBaseUrlKey] = api
            if (theme != null) {
                prefs[themeKey] = theme
            }
        }
    }

    suspend fun saveThemeMode(mode: String) {
        context.dataStore.edit { it[themeKey] = mode }
    }

    /** With keepStored, an address already saved stays and the given one is stored only in its absence. */
    suspend fun saveApiBaseUrl(url: String, keepStored: Boolean = false) {
        val normalized = if (url.endsWith("/")) url else "$url/"
        context.dataStore.edit { if (!keepStored || it[apiBaseUrlKey] == null) it[apiBaseUrlKey] = normalized }
    }

    // runBlocking suspends the calling thread until DataStore emits its first value, which may
    // involve a disk read.
    fun tokenBlocking(): String? = runBlocking { tokenFlow.first() }

    fun apiBaseUrlBlocking(): String = runBlocking { apiBaseUrlFlow.first() }
}
