/*
 * Keeps one process-wide queue of media items, replaced whole by start, and reports where a URL
 * sits and which item follows it. Lookups match the exact URL or an equal YouTube video id.
 */
package com.talratia.jalriro.core.navigation

import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.model.MediaItem

/**
 * A named queue of videos; the next one after the current video can be looked up.
 */
object VideoQueue {
    @Volatile var name: String = ""
        private set
    @Volatile private var items: List<MediaItem> = emptyList()

    fun start(name: String, items: List<MediaItem>) {
        // The name and list are written separately, so a reader may briefly see the new name with
        // the old items.
        VideoQueue.name = name
        VideoQueue.items = items
    }

    /** Same video? Compares URLs, falling back to the YouTube video id. */
    private fun same(a: String, b: String): Boolean =
        a == b || Urls.youtubeVideoId(a)?.let { it == Urls.youtubeVideoId(b) } == true

    /** 1-based position of [url] in the queue, and the queue length. Null when not queued. */
    fun position(url: String): Pair<Int, Int>? {
        // The first match wins. For example, a match at index 1 of three items gives (2, 3).
        val i = items.indexOfFirst { same(it.url, url) }
        return if (i >= 0) (i + 1) to items.size else null
    }

    /** The next queued video after [url], or null at the end / not in the queue. */
    fun nextAfter(url: String): MediaItem? {
        val i = items.indexOfFirst { same(it.url, url) }
        // At the last item, getOrNull returns null.
        return if (i >= 0) items.getOrNull(i + 1) else null
    }
}
