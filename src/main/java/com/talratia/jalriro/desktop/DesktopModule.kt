/*
 * Registers a Koin module for desktop playback: one shared DesktopPlayer built from the history
 * and settings repositories, one DesktopMusic that reuses it, and a VideoPageViewModel per page.
 * It also registers the view models the screens ask for with koinViewModel; those that belong to
 * one item (a bulk job, a local playlist, a playlist list of one kind) take it as a parameter.
 */
package com.talratia.jalriro.desktop

import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.PlaybackHistoryRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.desktop.player.DesktopMusic
import com.talratia.jalriro.desktop.player.DesktopPlayer
import com.talratia.jalriro.desktop.screens.VideoPageViewModel
import com.talratia.jalriro.feature.home.BulkJobViewModel
import com.talratia.jalriro.feature.home.BulkViewModel
import com.talratia.jalriro.feature.home.GamesViewModel
import com.talratia.jalriro.feature.home.HomeViewModel
import com.talratia.jalriro.feature.home.MusicViewModel
import com.talratia.jalriro.feature.video.ListPageViewModel
import com.talratia.jalriro.feature.video.LocalPlaylistViewModel
import com.talratia.jalriro.feature.video.LocalPlaylistsViewModel
import com.talratia.jalriro.feature.video.SavedVideosViewModel
import com.talratia.jalriro.feature.video.SubscriptionsViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val desktopModule = module {
    single { DesktopPlayer(get<PlaybackHistoryRepository>(), get<SettingsRepository>()) }
    single { DesktopMusic(get<DesktopPlayer>(), get<MediaRepository>()) }
    // The url is given as a parameter when the view model is requested, so each page gets its own
    // instance.
    viewModel { (url: String) -> VideoPageViewModel(url, get<MediaRepository>()) }
    viewModel { HomeViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { MusicViewModel(get()) }
    viewModel { GamesViewModel(get()) }
    viewModel { BulkViewModel(get(), get(), get()) }
    viewModel { (id: Long) -> BulkJobViewModel(id, get(), get()) }
    viewModel { ListPageViewModel(get()) }
    viewModel { (music: Boolean) -> LocalPlaylistsViewModel(music, get()) }
    viewModel { (id: Long) -> LocalPlaylistViewModel(id, get()) }
    viewModel { SavedVideosViewModel(get()) }
    viewModel { SubscriptionsViewModel(get()) }
}
