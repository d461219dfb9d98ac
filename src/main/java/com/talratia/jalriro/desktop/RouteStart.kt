/*
 * Reads the QT_START environment variable, waits for the navigation host's first back-stack entry,
 * then matches the value against fixed prefixes and exact names. Each match pushes a route, opens
 * the download sheet, or switches a home tab through HomeTabs. Fetch targets instead look up media
 * details, enqueue one or two downloads and open the library. An unmatched value does nothing.
 */
package com.talratia.jalriro.desktop

import androidx.navigation.NavHostController
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.MP3_KBPS
import com.talratia.jalriro.core.downloadsheet.toRequest
import com.talratia.jalriro.core.model.FormatKind
import com.talratia.jalriro.core.model.SearchFilter
import com.talratia.jalriro.core.navigation.ChannelRoute
import com.talratia.jalriro.core.navigation.HomeTabs
import com.talratia.jalriro.core.navigation.LibraryRoute
import com.talratia.jalriro.core.navigation.LocalPlaylistsRoute
import com.talratia.jalriro.core.navigation.SearchResultsRoute
import com.talratia.jalriro.core.navigation.SettingsRoute
import com.talratia.jalriro.core.navigation.SitesRoute
import com.talratia.jalriro.core.navigation.SubscriptionsRoute
import com.talratia.jalriro.core.navigation.VideoRoute
import com.talratia.jalriro.core.navigation.WatchHistoryRoute
import kotlinx.coroutines.flow.first
import kotlin.math.abs

internal suspend fun routeStart(
    nav: NavHostController,
    sheet: DownloadSheetController,
    media: MediaRepository,
    manager: DownloadManager,
) {
    // A missing or blank variable returns before waiting on the back stack, so normal launches are
    // unaffected.
    val start = System.getenv("QT_START")?.takeIf { it.isNotBlank() } ?: return
    // Wait for the initial destination (Home) to resolve before navigating.
    nav.currentBackStackEntryFlow.first()
    // Branches are tested top to bottom and the first match wins. The prefixes do not overlap:
    // fetch-audio: does not start with fetch:, and ytsearch: does not start with search:.
    when {
        start.startsWith("video:") -> nav.navigate(VideoRoute(url = start.removePrefix("video:")))
        start.startsWith("search:") -> nav.navigate(SearchResultsRoute(start.removePrefix("search:")))
        start.startsWith("channel:") -> nav.navigate(ChannelRoute(start.removePrefix("channel:")))
        start == "library" -> nav.navigate(LibraryRoute)
        start.startsWith("sheet:") -> sheet.open(start.removePrefix("sheet:"))
        start.startsWith("fetch:") || start.startsWith("fetch-audio:") -> {
            // substringAfter splits at the first colon only, so fetch-audio:a:b yields a:b with
            // its inner colon intact.
            val url = start.substringAfter(':')
            // details suspends for the lookup. A thrown failure leaves routeStart with nothing
            // enqueued and no navigation.
            val details = media.details(url)
            // Example: video heights 480, 720 and 1080 give distances 240, 0 and 360, so 720 wins.
            // On a tie the first option in the list is kept, and an empty filter result gives
            // null.
            val option = if (start.startsWith("fetch-audio:"))
                // Highest-bitrate audio option.
                details.options.filter { it.kind == FormatKind.AUDIO }
                    .maxByOrNull { it.bitrate }
            else
                // Video option whose height is closest to 720.
                details.options.filter { it.kind == FormatKind.VIDEO && !it.extractAudio }
                    .minByOrNull { abs(it.height - 720) }
            // With no matching option nothing is enqueued, yet the library still opens below.
            if (option != null) {
                // Enqueue the chosen option; an audio fetch adds an MP3 entry too.
                manager.enqueue(option.toRequest(details.item.title, url, details.item.thumbnail, details.item.durationSec))
            }
            if (start.startsWith("fetch-audio:") && option != null) {
                // The copy keeps every other field of the chosen audio option and overrides only
                // the extension, the MIME type and the bitrate, which becomes 192.
                val mp3 = option.copy(ext = "mp3", mimeType = "audio/mpeg", bitrate = MP3_KBPS)
                manager.enqueue(mp3.toRequest(details.item.title, url, details.item.thumbnail, details.item.durationSec))
            }
            nav.navigate(LibraryRoute)
        }
        start == "settings" -> nav.navigate(SettingsRoute)
        // Bottom-tab targets. These don't push a route — they switch the home shell's tab
        // via [HomeTabs]; "ytsearch:<q>" / "ytshorts:<q>" also run a search inside that tab.
        start == "youtube" -> HomeTabs.show(HomeTabs.YOUTUBE)
        start.startsWith("ytsearch:") -> HomeTabs.searchYouTube(start.removePrefix("ytsearch:"))
        start.startsWith("ytshorts:") -> HomeTabs.searchYouTube(start.removePrefix("ytshorts:"), SearchFilter.SHORTS)
        start == "music" -> HomeTabs.show(2)
        start == "more" -> HomeTabs.show(3)
        start == "history" -> nav.navigate(WatchHistoryRoute)
        start == "subscriptions" -> nav.navigate(SubscriptionsRoute)
        start == "music-playlists" -> nav.navigate(LocalPlaylistsRoute(music = true))
        start == "sites" -> nav.navigate(SitesRoute)
    }
}
