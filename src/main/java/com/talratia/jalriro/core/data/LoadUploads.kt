/*
 * Fetches a channel's videos tab and keeps at most its first eight items, or an empty list if the
 * call throws.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.MediaItem

private suspend fun ForYouFeed.loadUploads(c: String): List<MediaItem> =
    runCatching { media.channelTab(c, ChannelTab.VIDEOS).items.take(8) }
        .getOrElse { emptyList() }
