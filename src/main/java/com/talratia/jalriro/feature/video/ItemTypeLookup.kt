/*
 * Adapts an item-to-type function into an index-to-type function over one list.
 */
package com.talratia.jalriro.feature.video

/** As [ItemKeyLookup], for the content-type provider. */
class ItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
