/*
 * Maps a list index to its item's content type. Out-of-range indexes throw.
 */
package com.talratia.jalriro.feature.home

internal class SuggestionContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
