/*
 * Composable destinations for the desktop navigation graph: each reads its typed route from the
 * back-stack entry, builds navigation callbacks and passes them to a shared or desktop screen.
 * Callbacks are wrapped in remember keyed on the controller (and the music player where it is
 * used), so a screen gets the same lambda instances across recompositions while those keys are
 * unchanged. Every back action pops one entry, and bulk actions all build BulkRoute the same way.
 */
package com.talratia.jalriro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.talratia.jalriro.core.model.Site
import com.talratia.jalriro.core.navigation.BrowserRoute
import com.talratia.jalriro.core.navigation.BulkRoute
import com.talratia.jalriro.core.navigation.HomeTabs
import com.talratia.jalriro.core.navigation.VideoRoute
import com.talratia.jalriro.desktop.screens.DesktopBrowserScreen
import com.talratia.jalriro.desktop.screens.SitesPage

@Composable
private fun sitesDestination(nav: NavHostController, e: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
    // The YouTube entry switches to the home tab; any other site opens in the browser destination.
    val onSite: (Site) -> Unit = remember(nav) {
        { site ->
            if (site.url == "jalriro://youtube") { HomeTabs.show(1); selectTab(nav, 0) }
            else openInBrowser(nav, site.url)
        }
    }
    SitesPage(onBack, onSite)
}

@Composable
private fun browserDestination(nav: NavHostController, e: NavBackStackEntry) {
    val route = e.toRoute<BrowserRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
    // Only the URL is given, so the other VideoRoute arguments keep their defaults.
    val onOpen: (String) -> Unit = remember(nav) { { nav.navigate(VideoRoute(it)) } }
    val onBulk: (String, List<String>) -> Unit = remember(nav) {
        { pl, links -> nav.navigate(BulkRoute(links.joinToString("\n"), pl)) }
    }
    // The URL and auto-download flag from the route are forwarded to the screen with the
    // callbacks.
    DesktopBrowserScreen(route.url, route.autoDownload, onBack, onOpen, onBulk)
}
