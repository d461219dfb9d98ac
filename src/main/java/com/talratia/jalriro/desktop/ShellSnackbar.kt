/*
 * Unpacks a message paired with an error flag and shows it on the given snackbar host, suspending
 * until the snackbar is dismissed or times out.
 */
package com.talratia.jalriro.desktop

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** Show a host snackbar; flagged messages use the long duration. */
internal suspend fun showShellSnackbar(
    snackbar: SnackbarHostState,
    message: Pair<String, Boolean>,
) {
    val (text, isError) = message
    snackbar.showSnackbar(
        message = text,
        duration = if (isError) SnackbarDuration.Long else SnackbarDuration.Short,
    )
}
