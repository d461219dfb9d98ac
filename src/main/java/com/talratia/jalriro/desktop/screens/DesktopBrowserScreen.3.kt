/*
 * Bridges the screen's Compose state to the EmbeddedBrowserEngine object. Two MutableState
 * holders, one for the edit flag and one for the address field value, are shared by the handlers.
 * startEditing turns edit mode on, and submitAddress or a back press turns it off. Navigation,
 * canvas detaching and bounds syncing are passed on to the engine, and the last composable
 * forwards its arguments unchanged to DesktopBrowserScreen.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.awt.Canvas

// This file holds part of the top-level functions of the desktop browser screen.
// It covers the handlers for back/close, the disposable effect, the address bar
// actions and the canvas resize, plus a composable that restarts the screen.

// ─── Top-level helpers ────────────────────────────────────────────────────────
// If the address bar is in edit mode we exit edit mode first, otherwise we
// close the browser.

private fun onBackPressed(
    onClose: () -> Unit,
    editing: MutableState<Boolean>,
) {
    if (editing.value) {
        editing.value = false
    } else {
        onClose()
    }
}

// ─────────────────── Engine lifecycle effect ───────────────────

private fun browserDisposeEffect(
    scope: DisposableEffectScope,
): DisposableEffectResult = with(scope) {
    // The canvas is detached only when this effect leaves composition or its keys change.
    onDispose {
        EmbeddedBrowserEngine.detachCanvas()
    }
}

// ─────────────────── Address bar handlers ───────────────────

private fun KeyboardActionScope.submitAddress(
    address: MutableState<TextFieldValue>,
    editing: MutableState<Boolean>,
) {
    // For example, "  example.com " becomes "example.com", while whitespace-only input becomes
    // empty.
    val text = address.value.text.trim()
    // Edit mode ends even when the input is blank, so submitting an empty bar just leaves editing
    // without navigating.
    editing.value = false
    if (text.isNotBlank()) EmbeddedBrowserEngine.navigate(text)
}

private fun onAddressChanged(
    address: MutableState<TextFieldValue>,
    newValue: TextFieldValue,
) { address.value = newValue }

private fun startEditing(
    shownUrl: String,
    address: MutableState<TextFieldValue>,
    editing: MutableState<Boolean>,
) {
    // Select-all on edit focus, URL-bar convention.
    address.value = TextFieldValue(
        text = shownUrl,
        selection = TextRange(0, shownUrl.length),
    )
    // The field is reseeded on every entry, so editing always starts from the shown URL and never
    // from earlier typed text.
    editing.value = true
}

/**
 * The canvas argument is never read, because the engine's bounds sync takes no arguments.
 */
private fun onCanvasResized(@Suppress("UNUSED_PARAMETER") canvas: Canvas) {
    EmbeddedBrowserEngine.syncBounds()
}

// ─────────────────── Composable: restart of the screen ───────────────────

@Composable
private fun restartDesktopBrowserScreen(
    startUrl: String,
    autoTriggerDownloadedDetection: Boolean,
    onClose: () -> Unit,
    onOpenVideo: (CapturedVideo) -> Unit,
    onBulk: (List<CapturedVideo>, List<Folder>) -> Unit,
) = DesktopBrowserScreen(startUrl, autoTriggerDownloadedDetection, onClose, onOpenVideo, onBulk)
