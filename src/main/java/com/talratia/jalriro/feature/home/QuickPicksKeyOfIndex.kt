/*
 * Converts a row index to a key via the item stored there.
 */
package com.talratia.jalriro.feature.home

class QuickPicksKeyOfIndex(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
