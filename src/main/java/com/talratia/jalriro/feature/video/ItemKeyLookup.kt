/*
 * Adapts an item-to-key function into an index-to-key function over one list.
 */
package com.talratia.jalriro.feature.video

/** Index-based key provider: applies [key] to the item at the given index of [items]. */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : ((Int) -> Any) {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
