/*
 * Polls every 900 ms until the scope is cancelled; each pass where the engine is connected and
 * wanted visible resyncs bounds on the main dispatcher, then scans the DOM.
 */
package com.talratia.jalriro.desktop.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun monitorLoop(scope: CoroutineScope) {
    // Advances only on active passes, so cookies export on the first, fifth, ninth and so on.
    var tick = 0
    while (scope.isActive) {
        delay(900)
        if (EmbeddedBrowserEngine.wsConnected && EmbeddedBrowserEngine.visibleWanted) {
            withContext(Dispatchers.Main) { EmbeddedBrowserEngine.syncBounds() }
            EmbeddedBrowserEngine.scanDom()
            // Cookies are exported on every fourth active tick.
            if (tick++ % 4 == 0) {
                EmbeddedBrowserEngine.exportCookiesToDisk()
            }
        }
    }
}
