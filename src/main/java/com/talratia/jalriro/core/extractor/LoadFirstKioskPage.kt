/*
 * Loads the first page of one kiosk as media items and returns its id, items and next-page token,
 * or null on any failure.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.MediaItem
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.kiosk.KioskInfo
import org.schabi.newpipe.extractor.kiosk.KioskList

internal suspend fun loadFirstKioskPage(
    kiosks: KioskList,
    id: String,
    extractor: NewPipeMediaExtractor,
): Triple<String, List<MediaItem>, Page?>? = runCatching {
    val url = kiosks.getListLinkHandlerFactoryByType(id).fromId(id).url
    val info = extractor.io { KioskInfo.getInfo(extractor.yt, url) }
    val items = info.relatedItems.mapNotNull { with(extractor) { it.toItem() } }
    Triple(id, items, info.nextPage)
}.getOrNull()
