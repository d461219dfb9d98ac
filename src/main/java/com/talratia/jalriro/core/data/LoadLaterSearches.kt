/*
 * Returns the whole video search page for a term; unlike the other loaders here, failures reach
 * the caller.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Page
import com.talratia.jalriro.core.model.SearchFilter

private suspend fun ForYouFeed.loadLaterSearches(w: String): Page<MediaItem> =
    media.search(w, SearchFilter.VIDEOS)
