/*
 * Shows the local desktop player with an optional top bar and a fullscreen toggle that is mirrored
 * into the window controls. The player and library are injected through Koin, and the player's
 * state supplies the title and subtitle. When the screen leaves composition, the window exits
 * fullscreen and the last position is saved to the download whose file path matches the player's
 * key.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.talratia.jalriro.core.data.LibraryRepository
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.ui.QtBackHandler
import com.talratia.jalriro.desktop.LocalWindowControls
import com.talratia.jalriro.desktop.player.DesktopPlayer
import com.talratia.jalriro.desktop.player.PlayerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Экран локального плеера с полноэкранным режимом. При закрытии сохраняет
 * позицию воспроизведения через [LibraryRepository.savePosition].
 */
@Composable
fun DesktopPlayerScreen(onBack: () -> Unit) {
    val player: DesktopPlayer = koinInject()
    val library: LibraryRepository = koinInject()
    val state by player.state.collectAsState()
    val window = LocalWindowControls.current
    // Starts from the window's real mode, so the flag is already true if the window was fullscreen
    // when the screen opened.
    var fullscreen by remember { mutableStateOf(window.isFullscreen()) }

    // Back is intercepted only while fullscreen, where it exits fullscreen instead of navigating
    // away.
    QtBackHandler(enabled = fullscreen) {
        fullscreen = false; window.setFullscreen(false)
    }

    // при выходе с экрана восстанавливаем окно и сохраняем позицию в библиотеке
    DisposableEffect(Unit) {
        onDispose {
            // Reads state.value at dispose time to get the latest position rather than the last
            // composed one.
            val s = player.state.value
            if (window.isFullscreen()) window.setFullscreen(false)
            s.key?.let { key ->
                CoroutineScope(Dispatchers.IO).launch {
                    // Uses only the first emitted downloads list; if no download matches the key,
                    // no position is saved.
                    library.downloads.first().find { it.filePath == key }
                        ?.let { library.savePosition(it.id, s.positionMs) }
                }
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (!fullscreen) {
            // A blank title falls back to "Player", and a blank subtitle becomes null.
            QtTopBar(title = state.title.ifBlank { "Player" }, onBack = onBack, subtitle = state.subtitle.ifBlank { null })
        }
        PlayerView(
            player = player,
            modifier = Modifier.fillMaxWidth().weight(1f),
            fullscreen = fullscreen,
            onToggleFullscreen = { fullscreen = !fullscreen; window.setFullscreen(fullscreen) },
        )
    }
}
