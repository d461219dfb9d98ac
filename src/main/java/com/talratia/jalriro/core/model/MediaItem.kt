/*
 * One entry of a feed, search, channel or playlist list: a video, a channel or a playlist, with
 * the metadata its card shows. Unknown counts and durations are -1, an unknown publish time is 0.
 * The leading parameters follow the order the extractors pass them by position.
 */
package com.talratia.jalriro.core.model

/**
 * [url] identifies the item and is the key lists dedupe on. [uploadDate] is the display text
 * ("3 days ago"), [publishedAt] the same moment in epoch millis for sorting.
 */
data class MediaItem(
    val url: String,
    val title: String,
    val thumbnail: String? = null,
    val uploader: String = "",
    val uploaderUrl: String? = null,
    val uploaderAvatar: String? = null,
    val durationSec: Long = -1,
    val viewCount: Long = -1,
    val uploadDate: String? = null,
    val isLive: Boolean = false,
    val isShort: Boolean = false,
    val publishedAt: Long = 0,
    val kind: ItemKind = ItemKind.VIDEO,
    /** Subscribers of a channel item. */
    val subscriberCount: Long = -1,
    /** Videos in a channel or playlist item. */
    val streamCount: Long = -1,
    val channelDescription: String? = null,
)
