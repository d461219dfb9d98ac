/*
 * Registers a Koin module for desktop playback: one shared DesktopPlayer built from the history
 * and settings repositories, one DesktopMusic that reuses it, a VideoPageViewModel per page, and
 * the view models of the list, playlist, subscription, history and bulk screens (those keyed by a
 * music flag or an id take it as a parameter).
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
import com.talratia.jalriro.feature.video.ListPageViewModel
import com.talratia.jalriro.feature.video.LocalPlaylistViewModel
import com.talratia.jalriro.feature.video.LocalPlaylistsViewModel
import com.talratia.jalriro.feature.video.SavedVideosViewModel
import com.talratia.jalriro.feature.video.SubscriptionsViewModel
import com.talratia.jalriro.feature.video.WatchHistoryViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val desktopModule = module {
    single { DesktopPlayer(get<PlaybackHistoryRepository>(), get<SettingsRepository>()) }
    single { DesktopMusic(get<DesktopPlayer>(), get<MediaRepository>()) }
    // The url is given as a parameter when the view model is requested, so each page gets its own
    // instance.
    viewModel { (url: String) -> VideoPageViewModel(url, get<MediaRepository>()) }
    viewModel { ListPageViewModel(get()) }
    viewModel { SubscriptionsViewModel(get()) }
    viewModel { SavedVideosViewModel(get()) }
    viewModel { WatchHistoryViewModel(get()) }
    viewModel { (music: Boolean) -> LocalPlaylistsViewModel(music, get()) }
    viewModel { (id: Long) -> LocalPlaylistViewModel(id, get()) }
    viewModel { BulkViewModel(get(), get(), get()) }
    viewModel { (id: Long) -> BulkJobViewModel(id, get(), get()) }
}
