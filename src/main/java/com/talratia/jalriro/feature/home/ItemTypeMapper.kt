/*
 * Answers content-type lookups by index over a fixed list; an out-of-range index throws before any
 * branch is chosen.
 */
package com.talratia.jalriro.feature.home

// Looks up the item at the index; every item has no content type.
internal class ItemTypeMapper(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = when (items[index]) {
        null -> null
        else -> null
    }
}
