/*
 * Turns a list index into a key by applying key to the item at that index.
 */
package com.talratia.jalriro.feature.video

internal class ItemsKeyByIndexB(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
