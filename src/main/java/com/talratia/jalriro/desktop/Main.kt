/*
 * The program's start: starts Koin with every module the program has, reads the admin config
 * beside the window, then opens the application window (the window lambda in
 * MainWindow.kt).
 */
package com.talratia.jalriro.desktop

import androidx.compose.ui.window.application
import com.talratia.jalriro.core.analytics.analyticsModule
import com.talratia.jalriro.core.data.dataModule
import com.talratia.jalriro.core.download.downloadModule
import com.talratia.jalriro.core.downloadsheet.downloadSheetModule
import com.talratia.jalriro.feature.search.searchModule
import kotlin.concurrent.thread
import org.koin.core.context.startKoin

/**
 * Every Koin module of the program; dataModule brings its database, datastore, extractor and
 * platform modules; searchModule registers the search view models (the Home tab's YouTube search too).
 */
val appModules = listOf(
    dataModule,
    downloadModule,
    downloadSheetModule,
    analyticsModule,
    desktopModule,
    searchModule,
)

fun main() {
    val koin = startKoin { modules(appModules) }.koin
    // Read once, with the program's own HTTP client, while the window opens.
    thread(isDaemon = true) { NDownloaderState.loadAdminConfig(koin.get()) }
    application(content = MainWindow.appWindow)
}
