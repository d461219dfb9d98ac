/*
 * Runs the deferred page request t and returns only its items, dropping the rest of the page.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Page

/**
 * Догрузка «Для вас» при пролистывании: выполняет отложенный запрос [t] и отдаёт его элементы,
 * при сбое — пустой список.
 */
private class ForYouFeedLoadMoreItems(
    private val t: suspend () -> Page<MediaItem>,
) {
    /**
     * Anything thrown by t yields an empty list rather than an exception.
     */
    suspend fun run(): List<MediaItem> = runCatching {
        t().items
    }.getOrDefault(emptyList())
}
