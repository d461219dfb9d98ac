package com.talratia.jalriro.core.model

/** A channel together with its header data, first page of videos and tabs. */
data class ChannelDetails(
    val item: MediaItem,
    val banner: String?,        // header image (may be null)
    val description: String?,
    val videos: Page<MediaItem>,
    val tabs: List<ChannelTab> = emptyList(), // tabs present on the channel
)
