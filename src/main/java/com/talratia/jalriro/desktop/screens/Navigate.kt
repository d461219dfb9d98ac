/*
 * Opens a URL in the embedded browser, starting the browser with that URL when no DevTools socket
 * is connected.
 */
package com.talratia.jalriro.desktop.screens

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun navigate(target: String) {
    if (!EmbeddedBrowserEngine.wsConnected) {
        EmbeddedBrowserEngine.ensureBrowserStarted(target)
    } else {
        EmbeddedBrowserEngine.sendCdp("Page.navigate", buildJsonObject {
            put("url", target)
        })
    }
}
