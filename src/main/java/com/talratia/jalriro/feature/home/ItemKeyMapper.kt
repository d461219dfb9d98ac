/*
 * Lets a key function work from an index alone by looking the item up in a fixed list; an
 * out-of-range index throws.
 */
package com.talratia.jalriro.feature.home

// Maps a list index to the key built from the index and its item.
internal class ItemKeyMapper(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
