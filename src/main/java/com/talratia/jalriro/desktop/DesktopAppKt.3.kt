/*
 * Builds the desktop app's navigation graph, with one navigation controller and a typed route for
 * each screen. Each destination reads its arguments from its back-stack entry and passes the
 * screen callbacks that either pop the stack or push a new route. The media repository and
 * download sheet controller are not used here directly but go to the handler factories, so
 * downloads and video opening share them across screens.
 */
package com.talratia.jalriro.desktop

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.navigation.ChannelRoute
import com.talratia.jalriro.core.navigation.SearchResultsRoute
import com.talratia.jalriro.core.navigation.SearchRoute
import com.talratia.jalriro.core.navigation.SitesRoute
import com.talratia.jalriro.core.navigation.VideoRoute
import com.talratia.jalriro.desktop.screens.VideoPage
import com.talratia.jalriro.feature.search.SearchResultsScreen
import com.talratia.jalriro.feature.search.SearchScreen

@Composable
fun Shell(
    media: MediaRepository,
    sheet: DownloadSheetController,
) {
    // Remembering the controller keeps the same back stack across recompositions, and every
    // callback below captures this one instance.
    val nav = rememberNavController()

    // The app opens on a search route built with its default arguments.
    NavHost(nav, startDestination = SearchRoute()) {
        composable<SearchRoute> { e ->
            val initial = e.toRoute<SearchRoute>().initial
            SearchScreen(
                initial = initial,
                onBack = { nav.popBackStack() },
                onSearch = { q -> nav.navigate(SearchResultsRoute(q)) { popUpTo<SearchRoute> { inclusive = true } } },
                onDownload = searchDownloadHandler(media, nav, sheet),
                onOpenSites = { nav.navigate(SitesRoute) },
                onOpenVideo = searchVideoHandler(media, nav, sheet),
            )
        }
        composable<SearchResultsRoute> { e ->
            val q = e.toRoute<SearchResultsRoute>().query
            SearchResultsScreen(
                query = q,
                onBack = { nav.popBackStack() },
                onEdit = { nav.navigate(SearchRoute(q)) },
                onOpenChannel = resultsChannelHandler(nav),
                onDownload = resultsVideoHandler(media, nav, sheet),
            )
        }
        composable<VideoRoute> { e ->
            val r = e.toRoute<VideoRoute>()
            VideoPage(
                url = r.url, title = r.title, thumbnail = r.thumbnail,
                onBack = { nav.popBackStack() },
                onOpenRelated = { related -> nav.navigate(VideoRoute(url = related.url, title = related.title, thumbnail = related.thumbnail, duration = related.duration)) },
                onOpenChannel = { nav.navigate(ChannelRoute(it)) },
            )
        }
        composable<SitesRoute> {
            SitesScreen(onBack = { nav.popBackStack() })
        }
        composable<ChannelRoute> { e ->
            val r = e.toRoute<ChannelRoute>()
            // Push a fresh ChannelRoute on "See all" so the next page gets its own entry
            // and Back pops back to this exact page.
            ChannelScreen(
                channel = r.channel,
                onBack = { nav.popBackStack() },
                onDownload = channelDownloadHandler(media, nav, sheet),
                onSeeAll = { channelUrl -> nav.navigate(ChannelRoute(channel = r.channel, seeAllUrl = channelUrl)) },
            )
        }
    }
}
