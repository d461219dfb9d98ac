/*
 * Builds the themed desktop root: it observes the Koin-provided settings flow as Compose state and
 * maps the theme mode to a dark flag. That flag, the accent and the AMOLED option configure
 * JalriRoTheme, which wraps the shell content, so any settings change recomposes the themed
 * tree.
 */
package com.talratia.jalriro.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.designsystem.JalriRoTheme
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.AppSettings
import com.talratia.jalriro.core.model.ThemeMode
import com.talratia.jalriro.core.navigation.HomeRoute
import com.talratia.jalriro.core.navigation.LibraryRoute
import com.talratia.jalriro.core.navigation.SettingsRoute
import com.talratia.jalriro.core.ui.QtNavItem
import org.koin.compose.koinInject

/** Top-level routes paired with their nav entries. */
private val tabs = listOf<Pair<Any, QtNavItem>>(
    HomeRoute to QtNavItem("Download", QtIcons.home, QtIcons.homeFilled),
    LibraryRoute to QtNavItem("Library", QtIcons.library, QtIcons.libraryFilled),
    SettingsRoute to QtNavItem("Settings", QtIcons.settings, QtIcons.settingsFilled),
)

/**
 * Root desktop content: reads the app settings and applies the theme around the shell.
 */
@Composable
fun DesktopApp(shell: ShellState) {
    val settingsRepo: SettingsRepository = koinInject()
    // Until the flow emits, AppSettings() defaults apply, so the first frame uses default theming.
    val settings by settingsRepo.settings.collectAsState(initial = AppSettings())
    val darkTheme = when (settings.themeMode) {
        // SYSTEM follows the operating system's dark setting.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    JalriRoTheme(
        darkTheme = darkTheme,
        accent = settings.accent,
        amoled = settings.amoled,
    ) {
        // Only content drawn inside this lambda receives the theme.
        shellContent(shell)
    }
}
