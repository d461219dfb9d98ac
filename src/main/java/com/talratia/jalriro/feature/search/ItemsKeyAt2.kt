/*
 * Index-to-key adapter; an index outside the list throws from the lookup.
 */
package com.talratia.jalriro.feature.search

internal class ItemsKeyAt2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
