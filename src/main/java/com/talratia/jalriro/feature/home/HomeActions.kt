package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem

/**
 * Callback bundle for the home screen's actions.
 */
class HomeActions(
    val openSearch: (query: String) -> Unit,
    val openUrl: (url: String) -> Unit,
    val downloadUrl: (url: String) -> Unit,
    val openItem: (MediaItem) -> Unit,
    /** Open the watch-history screen; no-op by default. */
    val openWatchHistory: () -> Unit = {},
    /**
     * Play a track from a list, given the list and the tapped index.
     * Defaults to opening the tapped item via [openItem].
     */
    val playMusic: (List<MediaItem>, Int) -> Unit = { items, index -> openItem(items[index]) },
    val openChannel: (url: String) -> Unit,
    val openHowTo: (toolKey: String) -> Unit,
    val openSites: () -> Unit,
    /** Open the Library tab. */
    val openLibrary: () -> Unit = {},
    /** Open the Vault tab. */
    val openVault: () -> Unit = {},
    /** Open the Games tab. */
    val openGames: () -> Unit = {},
    /** Open Bulk. */
    val openBulk: () -> Unit = {},
    /** Open the Subscriptions tab. */
    val openSubscriptions: () -> Unit = {},
    /** Open the playlists view. */
    val openPlaylists: (music: Boolean) -> Unit = {},
    /** Open one local playlist by id. */
    val openLocalPlaylist: (id: Long) -> Unit = {},
)
