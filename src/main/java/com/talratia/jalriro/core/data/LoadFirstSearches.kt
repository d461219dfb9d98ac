/*
 * Searches videos for a term and returns the first page's items, or an empty list if the call
 * throws.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.SearchFilter

private suspend fun ForYouFeed.loadFirstSearches(w: String): List<MediaItem> =
    runCatching {
        media.search(w, SearchFilter.VIDEOS).items
    }.getOrElse { emptyList() }
