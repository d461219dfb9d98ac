/*
 * Composable bodies for the shell's bulk and bulk job destinations (the downloads and player
 * entries stand in DesktopApp.kt), each turning a back stack entry into a screen wired to the
 * NavHostController. Every callback is
 * wrapped in remember, keyed on the objects it captures, so the same lambda survives recomposition
 * and is rebuilt only when one of those objects changes. The bulk destinations read their
 * arguments from the entry with toRoute. Play actions come from shellPlayAction, given the media
 * repository, controller and download sheet.
 */

package com.talratia.jalriro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.talratia.jalriro.core.navigation.BulkJobRoute
import com.talratia.jalriro.core.navigation.BulkRoute
import com.talratia.jalriro.feature.home.BulkJobScreen
import com.talratia.jalriro.feature.home.BulkScreen

@Composable
private fun bulkEntry(
    nav: androidx.navigation.NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The route's text and name only seed the bulk screen's first input.
    val r = entry.toRoute<BulkRoute>()
    BulkScreen(
        initialText = r.text,
        initialName = r.name,
        onBack = remember(nav) { { nav.popBackStack() } },
        onJobCreated = remember(nav) {
            { jobId: Long ->
                nav.navigate(BulkJobRoute(jobId)) {
                    // Removing BulkRoute as well means back from the job screen skips the finished
                    // form: a stack [X, Bulk] becomes [X, BulkJob(42)].
                    popUpTo<BulkRoute> { inclusive = true }
                }
            }
        },
    )
}

@Composable
private fun bulkJobEntry(
    nav: androidx.navigation.NavHostController,
    media: com.talratia.jalriro.core.data.MediaRepository,
    sheet: com.talratia.jalriro.core.downloadsheet.DownloadSheetController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The job id is decoded from the entry's BulkJobRoute arguments.
    val args = entry.toRoute<BulkJobRoute>()
    BulkJobScreen(
        jobId = args.id,
        onBack = remember(nav) { { nav.popBackStack() } },
        onPlayItem = remember(nav, media, sheet) {
            shellPlayAction(media, nav, sheet)
        },
        onGoDownloads = remember(nav) { {
            // Switches the shell to tab index 1 through shellSelectTab rather than pushing a new
            // route.
            shellSelectTab(nav, 1)
        } },
    )
}
