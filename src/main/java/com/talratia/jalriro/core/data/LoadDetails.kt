package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.PlayHistoryEntry
import com.talratia.jalriro.core.model.VideoDetails

/** Fetches details for the entry's page; null when the call fails. */
private suspend fun ForYouFeed.loadDetails(entry: PlayHistoryEntry): VideoDetails? =
    runCatching { media.details(entry.pageUrl!!) }.getOrNull()
