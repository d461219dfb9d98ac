/*
 * Moves start-up routing onto the main dispatcher and hands off to routeStart, so its navigation,
 * sheet and download-queue calls run on the UI thread whichever coroutine starts it.
 */
package com.talratia.jalriro.desktop

import androidx.navigation.NavHostController
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dev/automation hook: when the env var `QT_START` is set, the shell navigates to the
 * matching screen shortly after launch instead of staying on Home — e.g. `video:<videoId>`,
 * `search:<query>`, `channel:<channelId>`, `library`, `settings`, `history`,
 * `subscriptions`, `music-playlists`.
 *
 * For `fetch:<url>` / `fetch-audio:<url>` it *also* enqueues the matching download itself,
 * on the main thread, and then opens the library.
 */
internal suspend fun startRouting(
    nav: NavHostController,
    sheet: DownloadSheetController,
    media: MediaRepository,
    manager: DownloadManager,
) {
    // withContext suspends the caller until routeStart returns, including any awaited media lookup
    // for fetch targets, and rethrows its failures.
    withContext(Dispatchers.Main) { routeStart(nav, sheet, media, manager) }
}
