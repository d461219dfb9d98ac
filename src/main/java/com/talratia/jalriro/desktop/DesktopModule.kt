/*
 * Registers a Koin module for desktop playback: one shared DesktopPlayer built from the history
 * and settings repositories, one DesktopMusic that reuses it, and a VideoPageViewModel per page.
 */
package com.talratia.jalriro.desktop

import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.PlaybackHistoryRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.desktop.player.DesktopMusic
import com.talratia.jalriro.desktop.player.DesktopPlayer
import com.talratia.jalriro.desktop.screens.VideoPageViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val desktopModule = module {
    single { DesktopPlayer(get<PlaybackHistoryRepository>(), get<SettingsRepository>()) }
    single { DesktopMusic(get<DesktopPlayer>(), get<MediaRepository>()) }
    // The url is given as a parameter when the view model is requested, so each page gets its own
    // instance.
    viewModel { (url: String) -> VideoPageViewModel(url, get<MediaRepository>()) }
}
