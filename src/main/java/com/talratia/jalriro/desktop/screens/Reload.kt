/*
 * Asks the connected page to reload through a DevTools command with no parameters.
 */
package com.talratia.jalriro.desktop.screens

private suspend fun reload() {
    EmbeddedBrowserEngine.sendCdp("Page.reload")
}
