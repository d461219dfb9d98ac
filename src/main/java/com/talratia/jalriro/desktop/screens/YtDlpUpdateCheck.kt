/*
 * Runs a yt-dlp update, clears the updating flag and shows the outcome in a toast; a null result
 * from update() counts as failure.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.runtime.MutableState
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.show
import com.talratia.jalriro.core.ytdlp.DesktopYtDlpExtractor

internal suspend fun updateYtDlp(
    ytdlp: DesktopYtDlpExtractor,
    toast: Toaster,
    ytVersionState: MutableState<String?>,
    updatingState: MutableState<Boolean>,
) {
    val newVersion = ytdlp.update()
    // On failure, the version already shown stays instead of being blanked.
    ytVersionState.value = newVersion ?: ytVersionState.value
    updatingState.value = false
    toast.show(
        if (newVersion != null) "yt-dlp is up to date ($newVersion)"
        else "Couldn't update yt-dlp. Check your internet connection",
    )
}
