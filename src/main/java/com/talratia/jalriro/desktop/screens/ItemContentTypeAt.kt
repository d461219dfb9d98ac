/*
 * Maps a grid index to its item, then returns whatever content type the wrapped function gives it,
 * null included.
 */
package com.talratia.jalriro.desktop.screens

/**
 * Adapts an item-based lazy-grid `contentType` lambda into the (index) -> Any?
 * function used by LazyGridScope.items.
 */
internal class ItemContentTypeAt(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
