/*
 * Fetches a later page of a kiosk from a page token, returning the kiosk id, converted items and
 * the following token, or null if any step throws.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.MediaItem
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.kiosk.KioskInfo
import org.schabi.newpipe.extractor.kiosk.KioskList

internal suspend fun loadNextKioskPage(
    kiosks: KioskList,
    id: String,
    extractor: NewPipeMediaExtractor,
    page: Page,
): Triple<String, List<MediaItem>, Page?>? = runCatching {
    val url = kiosks.getListLinkHandlerFactoryByType(id).fromId(id).url
    // The URL is rebuilt from the id just as in loadFirstKioskPage, so the page token continues
    // that same listing.
    val more = extractor.io { KioskInfo.getMoreItems(extractor.yt, url, page) }
    val items = more.items.mapNotNull { with(extractor) { it.toItem() } }
    Triple(id, items, more.nextPage)
}.getOrNull()
