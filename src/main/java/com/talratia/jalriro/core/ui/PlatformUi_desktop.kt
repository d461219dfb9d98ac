/*
 * Desktop versions of the platform UI hooks, built on AWT and Compose. Toasts go into
 * DesktopToasts.messages, back handlers join DesktopBack's list while composed, and files come
 * from a modal native dialog. Changing callbacks sit in rememberUpdatedState, so lambdas
 * remembered once still call the latest one.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/** Always false on desktop. */
var isMobilePlatform = false
    private set

/**
 * tryEmit never suspends, so a message is dropped if nobody collects or the 16-slot buffer is
 * full.
 */
@Composable
fun rememberToaster(): Toaster =
    remember { Toaster { message, isError -> DesktopToasts.messages.tryEmit(message to isError) } }

/**
 * On desktop storage access is always granted, and a request reports
 * success immediately.
 */
@Composable
fun rememberStorageAccess(): StorageAccess =
    remember { StorageAccess({ true }, { it(true) }) }

/**
 * Registers [onBack] with [DesktopBack] while in composition; the topmost
 * enabled handler runs on [DesktopBack.dispatch].
 */
@Composable
fun QtBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // Each call site keeps one State object in the list, and its value follows the latest enabled
    // flag and onBack.
    val state = rememberUpdatedState(enabled to onBack)
    // The entry is added once on entering composition and removed on leaving, so toggling enabled
    // never moves it.
    DisposableEffect(Unit) {
        synchronized(DesktopBack.handlers) { DesktopBack.handlers.add(state) }
        onDispose {
            synchronized(DesktopBack.handlers) { DesktopBack.handlers.remove(state) }
        }
    }
}

@Composable
fun rememberClipboardReader(): () -> String? = remember {
    {
        // Gives null when the clipboard is unavailable or holds no text.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String }
            .getOrNull()
    }
}

/**
 * Opens a native file dialog for .txt, .csv or extensionless files and
 * reports the first picked one.
 */
@Composable
fun rememberTextFilePicker(onPicked: (PickedText) -> Unit): () -> Unit {
    val current = rememberUpdatedState(onPicked)
    return remember {
        {
            val dialog = FileDialog(null as Frame?, "Open a list of links", FileDialog.LOAD)
            dialog.filenameFilter = java.io.FilenameFilter { _, name ->
                name.endsWith(".txt", ignoreCase = true) ||
                    name.endsWith(".csv", ignoreCase = true) ||
                    !name.contains('.')
            }
            dialog.isVisible = true // modal; returns once the user picks or cancels
            // Cancelling leaves files empty, so onPicked is not called. An unreadable file still
            // reports its name, with null text.
            dialog.files.firstOrNull()?.let { file ->
                current.value(PickedText(file.nameWithoutExtension, runCatching { file.readText() }.getOrNull()))
            }
        }
    }
}

/** Shares by copying the text to the clipboard and confirming with a toast. */
@Composable
fun rememberTextSharer(): (title: String, text: String) -> Unit = remember {
    { _, text ->
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        DesktopToasts.messages.tryEmit("Copied — paste it anywhere to share" to false)
    }
}
