/*
 * Loads one page of search results through yt's query handler, mapping the app's SearchFilter to a
 * content-filter name. The first call uses SearchInfo.getInfo, and later calls pass back the
 * previous nextPage as the token. SHORTS searches the videos filter and then trims the results
 * locally.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Page
import com.talratia.jalriro.core.model.SearchFilter
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.search.SearchInfo

internal suspend fun NewPipeMediaExtractor.loadSearchPage(
    query: String,
    filter: SearchFilter,
    pageToken: Any?,
): Page<MediaItem> {
    val ytFilter = when (filter) {
        SearchFilter.ALL -> "all"
        // VIDEOS and SHORTS share one filter, so shorts differ only by the query suffix and the
        // post-filter below.
        SearchFilter.VIDEOS, SearchFilter.SHORTS -> "videos"
        SearchFilter.PLAYLISTS -> "playlists"
        SearchFilter.CHANNELS -> "channels"
        SearchFilter.MUSIC -> "music_songs"
        SearchFilter.MUSIC_ARTISTS -> "music_artists"
    }
    // Bias shorts results by appending the #shorts hashtag to the query.
    val q = if (filter == SearchFilter.SHORTS) "$query #shorts" else query
    val handler: SearchQueryHandler =
        yt.searchQHFactory.fromQuery(q, listOf(ytFilter), "")

    val raw = if (pageToken == null) {
        val info = SearchInfo.getInfo(yt, handler)
        Page(info.relatedItems.mapNotNull { it.toItem() }, info.nextPage)
    } else {
        // The token must be the NewPipe Page returned by an earlier call with the same query and
        // filter.
        val more = SearchInfo.getMoreItems(yt, handler, pageToken as org.schabi.newpipe.extractor.Page)
        Page(more.items.mapNotNull { it.toItem() }, more.nextPage)
    }
    // A 45-second video is kept, and a 600-second one is dropped unless flagged isShort. A
    // duration of 0 also fails the range.
    return if (filter == SearchFilter.SHORTS) {
        // Keep items flagged as shorts or lasting between 1 and 180 seconds.
        raw.copy(items = raw.items.filter { it.isShort || (it.durationSec in 1..180) })
    } else {
        raw
    }
}
