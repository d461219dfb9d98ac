/*
 * The program's start: Koin with the module list fun main() uses, and every repository, service
 * and view model the shell and its screens ask for resolves from it.
 */
package com.talratia.jalriro.desktop

import com.talratia.jalriro.core.data.LibraryRepository
import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.downloadsheet.DownloadSheetViewModel
import com.talratia.jalriro.core.ytdlp.DesktopYtDlpExtractor
import com.talratia.jalriro.desktop.player.DesktopMusic
import com.talratia.jalriro.desktop.player.DesktopPlayer
import com.talratia.jalriro.feature.home.BulkJobViewModel
import com.talratia.jalriro.feature.home.BulkViewModel
import com.talratia.jalriro.feature.home.GamesViewModel
import com.talratia.jalriro.feature.home.HomeViewModel
import com.talratia.jalriro.feature.home.MusicViewModel
import com.talratia.jalriro.feature.home.YouTubeSearchViewModel
import com.talratia.jalriro.feature.video.ListPageViewModel
import com.talratia.jalriro.feature.video.LocalPlaylistViewModel
import com.talratia.jalriro.feature.video.LocalPlaylistsViewModel
import com.talratia.jalriro.feature.video.SavedVideosViewModel
import com.talratia.jalriro.feature.video.SubscriptionsViewModel
import okhttp3.OkHttpClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf

/**
 * Starts Koin once with appModules and asks it for each dependency; Koin's get throws when a
 * definition is missing or a constructor fails, so a bare get with no assertion still fails the
 * test.
 */
class StartupTest {
    /**
     * Koin keeps one global context, and startKoin throws if one is already running, so stopping
     * it after each test lets the next startKoin succeed.
     */
    @AfterEach
    fun stop() = stopKoin()

    @Test
    fun `the program's modules resolve everything the screens ask for`() {
        // The test resolves through the Koin instance that startKoin returns, the same global
        // context that the program's own get calls use.
        val koin = startKoin { modules(appModules) }.koin
        koin.get<MediaRepository>(); koin.get<SettingsRepository>(); koin.get<LibraryRepository>()
        koin.get<LocalPlaylistRepository>(); koin.get<DownloadManager>(); koin.get<OkHttpClient>()
        koin.get<DesktopYtDlpExtractor>(); koin.get<DesktopMusic>()
        // One player for the shell, the Library and the music queue.
        assertSame(koin.get<DesktopPlayer>(), koin.get<DesktopPlayer>())
        // Like the player, the download sheet controller must come back as the same instance on
        // every get, so its definition has to be a single and not a factory.
        assertSame(koin.get<DownloadSheetController>(), koin.get<DownloadSheetController>())
        koin.get<DownloadSheetViewModel>()
        koin.get<HomeViewModel>(); koin.get<MusicViewModel>(); koin.get<YouTubeSearchViewModel>()
        // BulkJobViewModel is built from a Long given at resolution time, so parametersOf supplies
        // one; asking without it would fail resolution.
        koin.get<GamesViewModel>(); koin.get<BulkViewModel>(); koin.get<BulkJobViewModel> { parametersOf(1L) }
        // LocalPlaylistsViewModel takes a Boolean parameter and LocalPlaylistViewModel a Long one;
        // each is passed the same way.
        koin.get<ListPageViewModel>(); koin.get<LocalPlaylistsViewModel> { parametersOf(true) }
        koin.get<LocalPlaylistViewModel> { parametersOf(1L) }; koin.get<SavedVideosViewModel>()
        koin.get<SubscriptionsViewModel>()
    }
}
