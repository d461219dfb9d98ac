/*
 * Maps a list index to a key by applying key to that item.
 */
package com.talratia.jalriro.feature.home

internal class SuggestionKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
