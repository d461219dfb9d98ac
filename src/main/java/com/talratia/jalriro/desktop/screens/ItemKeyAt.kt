/*
 * Maps a grid index to the item at that position, then to that item's key.
 */
package com.talratia.jalriro.desktop.screens

/**
 * Adapts an item-based lazy-grid `key` lambda into the (index) -> Any function
 * used by LazyGridScope.items.
 */
internal class ItemKeyAt(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes outside items throw.
     */
    override fun invoke(index: Int) = key(items[index])
}
