package com.talratia.jalriro.desktop.screens

/**
 * Starts the embedded browser, loading the given initial URL.
 */
internal class BrowserStartJob(private val initialUrl: String) {
    suspend fun run() {
        EmbeddedBrowserEngine.ensureBrowserStarted(initialUrl)
    }
}
