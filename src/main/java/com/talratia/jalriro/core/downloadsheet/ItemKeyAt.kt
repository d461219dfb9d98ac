/*
 * Turns an item-to-key function into a lookup by index over items.
 */
package com.talratia.jalriro.core.downloadsheet

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
