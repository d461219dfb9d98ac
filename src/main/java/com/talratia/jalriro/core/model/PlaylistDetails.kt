/*
 * A playlist: its header item (title, owner, video count) and one page of its videos.
 */
package com.talratia.jalriro.core.model

data class PlaylistDetails(
    val item: MediaItem,
    val videos: Page<MediaItem>,
)
