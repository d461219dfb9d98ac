/*
 * Builds the desktop application window and its contents. The window lambda reads an optional size
 * from the environment, then wires fullscreen switching, keyboard shortcuts, shutdown on close and
 * the shared image loader around DesktopApp. A single ShellState is shared by the key handler and
 * the app, and a WindowControls object is shared by the key handler and, through
 * LocalWindowControls, by the content. The second lambda renders DesktopApp with a fresh
 * ShellState and none of the window setup.
 */
package com.talratia.jalriro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState

import coil3.ImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.desktop.player.DesktopPlayer
import com.talratia.jalriro.desktop.screens.EmbeddedBrowserEngine

import okhttp3.OkHttpClient

import okio.Path.Companion.toOkioPath

import java.awt.Dimension
import java.io.File

import org.koin.mp.KoinPlatform

object MainWindow {

    internal val appWindow: @Composable ApplicationScope.() -> Unit = {
        // Optional window size override, e.g. QT_SIZE=1280x820
        val size = System.getenv("QT_SIZE")
            ?.split('x')
            ?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }
        val state = rememberWindowState(
            size = if (size != null) DpSize(size[0].dp, size[1].dp) else DpSize(1280.dp, 820.dp)
        )
        var placementBeforeFull by remember { mutableStateOf(WindowPlacement.Floating) }
        val controls = remember(state) {
            // Reads QT_SIZE as WIDTHxHEIGHT; non-numeric parts are dropped, so "1280x820" gives
            // 1280 by 820 dp, while "1280" leaves one number and falls back to 1280x820. The
            // controls pair a fullscreen query with a setter and are rebuilt only when the window
            // state changes.
            WindowControls(
                { state.placement == WindowPlacement.Fullscreen },
                { on: Boolean ->
                    if (on && state.placement != WindowPlacement.Fullscreen) {
                        // The placement is saved only when actually entering fullscreen, so a
                        // repeated request cannot overwrite it with Fullscreen itself.
                        placementBeforeFull = state.placement
                        state.placement = WindowPlacement.Fullscreen
                    }
                    if (!on && state.placement == WindowPlacement.Fullscreen) {
                        // Leaving fullscreen restores whatever placement was saved, for example
                        // Maximized, rather than always Floating.
                        state.placement = placementBeforeFull
                    }
                }
            )
        }
        val shell = remember { ShellState() }
        val onClose: () -> Unit = remember(this) {
            {
                // Teardown runs in this order: the browser engine shuts down, then the player is
                // released, and only then does the application exit.
                EmbeddedBrowserEngine.shutdown()
                KoinPlatform.getKoin().get<DesktopPlayer>().release()
                exitApplication()
            }
        }
        Window(
            onCloseRequest = onClose,
            state = state,
            title = "N Downloader",
            icon = painterResource("jalriro.png"),
            onPreviewKeyEvent = remember(controls, shell) {
                { e ->
                    if (e.type != KeyEventType.KeyDown) {
                        // Only key-down events are handled, so each press fires once; returning
                        // false lets other handlers see the event.
                        false
                    } else if (e.key == Key.Escape) {
                        // Escape first leaves fullscreen; otherwise whether the key counts as
                        // consumed is whatever shell.back() returns.
                        if (controls.isFullscreen()) {
                            controls.setFullscreen(false)
                            true
                        } else {
                            shell.back()
                        }
                    } else if (e.key == Key.F11) {
                        // F11 toggles the current state instead of setting a fixed one.
                        controls.setFullscreen(!controls.isFullscreen())
                        true
                    } else if (e.isCtrlPressed && e.key == Key.L) {
                        shell.focusSearch()
                        true
                    } else {
                        false
                    }
                }
            }
        ) {
            // The window cannot be resized smaller than 360 by 560.
            window.minimumSize = Dimension(360, 560)
            // Images are fetched with the OkHttpClient held by Koin. The memory cache may use 0.2
            // of the share that maxSizePercent measures against. The disk cache under the data
            // directory's image-cache is capped at 200 × 1024 × 1024 = 209,715,200 bytes.
            setSingletonImageLoaderFactory { ctx ->
                ImageLoader.Builder(ctx)
                    .components {
                        add(OkHttpNetworkFetcherFactory(callFactory = { KoinPlatform.getKoin().get<OkHttpClient>() }))
                    }
                    .memoryCache { MemoryCache.Builder().maxSizePercent(ctx, 0.2).build() }
                    .diskCache {
                        DiskCache.Builder()
                            .directory(File(DesktopDirs.data, "image-cache").toOkioPath())
                            .maxSizeBytes(200L * 1024 * 1024)
                            .build()
                    }
                    .build()
            }
            // Keyed on Unit, this runs once when the content first enters composition.
            LaunchedEffect(Unit) {
                window.isVisible = true
            }
            // Content below reads the same controls the shortcuts use, so both change the same
            // window state.
            CompositionLocalProvider(LocalWindowControls provides controls) {
                DesktopApp(shell)
            }
        }
    }

    /**
     * No window, keyboard shortcuts or LocalWindowControls value is provided here.
     */
    internal val appContent: @Composable () -> Unit = {
        DesktopApp(remember { ShellState() })
    }
}
