/*
 * Composable bodies for the shell's downloads, player, bulk and bulk job destinations, each
 * turning a back stack entry into a screen wired to the NavHostController. Every callback is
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
import com.talratia.jalriro.core.navigation.PlayerRoute
import com.talratia.jalriro.desktop.screens.DesktopPlayerScreen
import com.talratia.jalriro.desktop.screens.DownloadsScreen
import com.talratia.jalriro.feature.home.BulkJobScreen
import com.talratia.jalriro.feature.home.BulkScreen

// Composable destination entries of the shell's navigation graph for the downloads,
// player, bulk and bulk job screens. They rely on helpers declared elsewhere:
// private fun shellSelectTab(nav: NavHostController, tab: Int)
// private fun shellPlayAction(media: MediaRepository, nav: NavHostController, sheet: DownloadSheetController)

/** Downloads destination without a back action. */
@Composable
private fun downloadsEntryWithPlayer(
    nav: androidx.navigation.NavHostController,
    media: com.talratia.jalriro.core.data.MediaRepository,
    sheet: com.talratia.jalriro.core.downloadsheet.DownloadSheetController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Keyed on nav alone, since the lambda captures nothing else and just pushes PlayerRoute.
    val openPlayer = remember(nav) { { nav.navigate(PlayerRoute) } }
    DownloadsScreen(
        onOpenPlayer = openPlayer,
        onPlayItem = remember(nav, media, sheet) {
            // Whatever shellPlayAction returns is cached for a given media, nav and sheet, and is
            // built again only when one of the three changes.
            shellPlayAction(media, nav, sheet)
        },
    )
}

/**
 * Same wiring as the entry above, plus an onBack that pops the back stack.
 */
@Composable
private fun downloadsEntryWithBack(
    nav: androidx.navigation.NavHostController,
    media: com.talratia.jalriro.core.data.MediaRepository,
    sheet: com.talratia.jalriro.core.downloadsheet.DownloadSheetController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val openPlayer = remember(nav) { { nav.navigate(PlayerRoute) } }
    val playItem = remember(nav, media, sheet) {
        shellPlayAction(media, nav, sheet)
    }
    DownloadsScreen(
        onOpenPlayer = openPlayer,
        onPlayItem = playItem,
        onBack = remember(nav) { { nav.popBackStack() } },
    )
}

@Composable
private fun playerEntry(
    nav: androidx.navigation.NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Closing the player pops it off the stack, so the user returns to the destination that opened
    // it.
    val openMini: () -> Unit = remember(nav) { { nav.popBackStack() } }
    DesktopPlayerScreen(onClose = openMini)
}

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
