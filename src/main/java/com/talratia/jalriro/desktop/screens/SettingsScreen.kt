/*
 * The Settings tab: the AppSettings fields the desktop program reads (theme mode, accent, AMOLED
 * black, download folder, parallel downloads, subtitle files, play history and resume, trending on
 * Home), each written back through SettingsRepository.update, and the versions of the two external
 * tools: ffmpeg (checkFfmpegVersion) and yt-dlp with its update button (updateYtDlp). The versions
 * are read once on an IO thread when the screen opens.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtChip
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.model.AppSettings
import com.talratia.jalriro.core.model.ThemeAccent
import com.talratia.jalriro.core.model.ThemeMode
import com.talratia.jalriro.core.ui.rememberToaster
import com.talratia.jalriro.core.ytdlp.DesktopYtDlpExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import javax.swing.JFileChooser

/**
 * Shows the stored settings and writes every change back. Each control calls set with a copy
 * transform, and the screen redraws when repo.settings emits the updated value.
 */
@Composable
fun SettingsScreen() {
    val repo = koinInject<SettingsRepository>()
    val ytdlp = koinInject<DesktopYtDlpExtractor>()
    val scope = rememberCoroutineScope()
    val toast = rememberToaster()
    // Until the repository's flow first emits, the screen shows the defaults of AppSettings().
    val s by repo.settings.collectAsState(initial = AppSettings())
    // repo.update receives a transform rather than a finished AppSettings. Each call launches its
    // own coroutine on the screen's scope, which is cancelled when the screen leaves composition.
    val set: (AppSettings.() -> AppSettings) -> Unit = { change -> scope.launch { repo.update(change) } }

    // A null version is shown as "not found". These states are passed to the helper functions
    // below, which fill them in.
    val ffmpeg = remember { mutableStateOf<String?>(null) }
    val ytVersion = remember { mutableStateOf<String?>(null) }
    val updating = remember { mutableStateOf(false) }
    // Keyed on Unit, the check runs once when the screen is composed. The IO dispatcher keeps the
    // blocking work off the UI thread, and runCatching swallows any failure, which leaves both
    // versions null.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { checkFfmpegVersion(ytdlp, ffmpeg, ytVersion) } }
    }

    Column(Modifier.fillMaxSize()) {
        QtTopBar("Settings")
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Section("Appearance")
            Label("Theme")
            // The label is the enum name lowercased with its first letter capitalised, so DARK
            // becomes "Dark".
            Chips(ThemeMode.entries, s.themeMode, { it.name.lowercase().replaceFirstChar(Char::uppercase) }) {
                set { copy(themeMode = it) }
            }
            Label("Accent")
            Chips(ThemeAccent.entries, s.accent, { it.name.lowercase().replaceFirstChar(Char::uppercase) }) {
                set { copy(accent = it) }
            }
            Toggle("Pure black dark theme (AMOLED)", s.amoled) { set { copy(amoled = it) } }

            Section("Downloads")
            Label("Download folder")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A blank downloadDir counts as unset. The repository's default folder is shown
                // instead and is also where the chooser opens.
                Text(s.downloadDir.ifBlank { repo.defaultDownloadDir }, Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium)
                // With a null parent, showOpenDialog opens a modal dialog that blocks until it
                // closes. Only APPROVE_OPTION stores the chosen folder; cancelling leaves the
                // setting unchanged.
                PillButton("Change", onClick = {
                    val chooser = JFileChooser(s.downloadDir.ifBlank { repo.defaultDownloadDir }).apply {
                        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                    }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        val dir = chooser.selectedFile.path
                        set { copy(downloadDir = dir) }
                    }
                }, outlined = true)
            }
            Label("Downloads at the same time")
            // Offers 1 to 8 parallel downloads, stored in maxTasksWifi. If the stored value lies
            // outside this range, no chip shows as selected.
            Chips((1..8).toList(), s.maxTasksWifi, { it.toString() }) { set { copy(maxTasksWifi = it) } }
            Toggle("Save subtitles next to videos", s.saveSubtitles) { set { copy(saveSubtitles = it) } }

            Section("Player and Home")
            Toggle("Keep play history", s.playHistory) { set { copy(playHistory = it) } }
            Toggle("Resume where I left off", s.resumePlayback) { set { copy(resumePlayback = it) } }
            Toggle("Show trending on Home", s.showTrending) { set { copy(showTrending = it) } }

            Section("Tools")
            Text("ffmpeg " + (ffmpeg.value ?: "not found"), style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("yt-dlp " + (ytVersion.value ?: "not found"), Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium)
                // The flag is set before the coroutine starts, so the button is disabled and
                // relabelled at once and cannot start a second update. updateYtDlp receives the
                // flag together with the toaster and the version state.
                PillButton(if (updating.value) "Updating…" else "Update yt-dlp", enabled = !updating.value, onClick = {
                    updating.value = true
                    scope.launch { updateYtDlp(ytdlp, toast, ytVersion, updating) }
                })
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    // The top padding separates each group from the controls above it.
    Text(title, Modifier.padding(top = 18.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun Label(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * A chip is selected when its value equals selected. The row scrolls sideways so that long lists
 * still fit a narrow window.
 */
@Composable
private fun <T> Chips(values: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping a chip passes its value to onPick, even when that chip is already selected.
        values.forEach { v -> QtChip(label(v), selected = v == selected, onClick = { onPick(v) }) }
    }
}

@Composable
private fun ColumnScope.Toggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The title takes all the width the switch leaves, which keeps every switch aligned at the
    // right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // onChange receives the new checked value, and the caller stores it through set.
        Switch(checked, onChange)
    }
}
