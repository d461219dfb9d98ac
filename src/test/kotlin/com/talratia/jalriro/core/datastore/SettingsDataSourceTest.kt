/*
 * SettingsDataSource on a preferences file in a temporary folder: an update survives reopening the
 * file, and a stored theme name the program doesn't know falls back to the default.
 */
package com.talratia.jalriro.core.datastore

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.talratia.jalriro.core.model.ThemeAccent
import com.talratia.jalriro.core.model.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SettingsDataSourceTest {
    @TempDir
    lateinit var dir: File

    /** Opens the settings file the way DesktopSettings does, on a scope the test can close. */
    private fun <T> withSource(block: suspend (SettingsDataSource) -> T): T {
        // Each call builds its own scope for the DataStore, so the store can be shut down at the
        // end of the block.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // The path lambda always names the same file in the temporary folder, so successive
        // sources in one test share the stored settings.
        val store = PreferenceDataStoreFactory.createWithPath(scope = scope) {
            File(dir, "settings.preferences_pb").toOkioPath()
        }
        return try {
            // "/dl" is the fallback download folder, returned while nothing has been stored.
            runBlocking { block(SettingsDataSource(store, defaultDownloadDir = "/dl")) }
        } finally {
            // Cancelling the scope ends this DataStore before another one opens the same file.
            // DataStore does not allow two active instances on one file in a process.
            scope.cancel()
            // The pause gives the cancelled store time to wind down before the next call opens the
            // file again.
            Thread.sleep(100)
        }
    }

    @Test
    fun `an update persists and a new source on the same file reads it back`() {
        assertEquals("/dl", withSource { it.current().downloadDir })
        // The update runs on a second source and the read on a third, so the values must come from
        // the file, not from memory.
        withSource { s -> s.update { copy(themeMode = ThemeMode.DARK, accent = ThemeAccent.OCEAN, downloadDir = "/media") } }
        val back = withSource { it.current() }
        assertEquals(ThemeMode.DARK, back.themeMode)
        assertEquals(ThemeAccent.OCEAN, back.accent)
        assertEquals("/media", back.downloadDir)
    }

    @Test
    fun `an unknown stored theme name falls back to the default`() {
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val store = PreferenceDataStoreFactory.createWithPath(scope = scope) {
            File(dir, "settings.preferences_pb").toOkioPath()
        }
        runBlocking {
            // The raw "theme" key is written straight through DataStore, bypassing
            // SettingsDataSource, to store a name no ThemeMode has.
            store.edit { it[stringPreferencesKey("theme")] = "NEON" }
            // The unknown stored name must read back as ThemeMode.SYSTEM and must not throw.
            assertEquals(ThemeMode.SYSTEM, SettingsDataSource(store, "/dl").current().themeMode)
        }
        // The temporary folder is new for each test, so this file never meets the one from the
        // other test.
        scope.cancel()
    }
}
