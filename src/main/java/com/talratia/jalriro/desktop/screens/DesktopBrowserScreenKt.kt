/*
 * Each function wraps one state holder so callers get or replace its current value through a plain
 * call; when such a call runs during composition, Compose records the read and recomposes on later
 * changes.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.talratia.jalriro.core.downloadsheet.SheetTarget
import com.talratia.jalriro.desktop.RemoteAdminConfig

// Small accessors that read and write the Compose state values used by the browser screen.

private fun readUi(uiDelegate: State<DesktopBrowserUi>): DesktopBrowserUi = uiDelegate.value

/**
 * Returns null whenever the holder has no SheetTarget set, so callers must handle that case.
 */
private fun readSheetTarget(sheetTargetDelegate: State<SheetTarget?>): SheetTarget? = sheetTargetDelegate.value

private fun readShowTg(showTgDelegate: State<Boolean>): Boolean = showTgDelegate.value

private fun readAdmin(adminDelegate: State<RemoteAdminConfig>): RemoteAdminConfig = adminDelegate.value

/**
 * The Int is passed through unchanged; no range is checked here.
 */
private fun readDismissedNotice(dismissedNoticeDelegate: State<Int>): Int = dismissedNoticeDelegate.value

private fun readEditing(editingDelegate: MutableState<Boolean>): Boolean = editingDelegate.value

private fun writeEditing(editingDelegate: MutableState<Boolean>, value: Boolean) {
    editingDelegate.value = value
}

private fun readAddress(addressDelegate: MutableState<TextFieldValue>): TextFieldValue = addressDelegate.value

/**
 * TextFieldValue carries text, selection and composition together, so this write replaces all
 * three at once.
 */
private fun writeAddress(addressDelegate: MutableState<TextFieldValue>, value: TextFieldValue) {
    addressDelegate.value = value
}

private fun readResolvingDownload(resolvingDownloadDelegate: MutableState<Boolean>): Boolean = resolvingDownloadDelegate.value

private fun writeResolvingDownload(resolvingDownloadDelegate: MutableState<Boolean>, value: Boolean) {
    resolvingDownloadDelegate.value = value
}

private fun readIsBookmarked(isBookmarkedDelegate: State<Boolean>): Boolean = isBookmarkedDelegate.value
