/*
 * Fetches a playlist's header and first items with NewPipe's PlaylistInfo, or a later page of
 * items when a page token is given. Each returned Page carries the NewPipe nextPage to pass back
 * as the token.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.PlaylistDetails
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.playlist.PlaylistInfo

internal suspend fun NewPipeMediaExtractor.loadPlaylistDetails(
    url: String,
    pageToken: Any?,
): PlaylistDetails {
    val svc = serviceFor(url)
    // A null token means the first request, and only this branch builds the full header.
    return if (pageToken == null) {
        val info = PlaylistInfo.getInfo(svc, url)
        val header = MediaItem(
            url = info.url, title = info.name, thumbnail = best(info.thumbnails),
            uploader = info.uploaderName ?: "", kind = ItemKind.PLAYLIST,
            streamCount = info.streamCount,
        )
        PlaylistDetails(
            header,
            com.talratia.jalriro.core.model.Page(
                info.relatedItems.mapNotNull { toItem(it) },
                info.nextPage,
            ),
        )
    } else {
        // A non-null token must be a NewPipe Page from an earlier result, or this cast throws.
        val more = PlaylistInfo.getMoreItems(svc, url, pageToken as Page)
        // Later pages carry only a placeholder header, with the URL as id and an empty title.
        PlaylistDetails(
            MediaItem(url = url, title = "", kind = ItemKind.PLAYLIST),
            com.talratia.jalriro.core.model.Page(
                more.items.mapNotNull { toItem(it) },
                more.nextPage,
            ),
        )
    }
}
