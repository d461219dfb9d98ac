/*
 * Imports a playlist into local storage and shows one toast for success or failure.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.show

/** Imports the playlist at [url] into the local playlists, then reports the outcome. */
internal suspend fun saveToPlaylist(toast: Toaster, localPlaylists: LocalPlaylistRepository, url: String) {
    // Exceptions from the import are captured as a failed result rather than thrown.
    val result = runCatching { localPlaylists.import(url, isMusic = false) }
    toast.show(if (result.isSuccess) "Saved to your playlists" else "Couldn't save this playlist")
}
