/*
 * Turns a list index into an item key by applying key to that element.
 */
package com.talratia.jalriro.feature.home

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
