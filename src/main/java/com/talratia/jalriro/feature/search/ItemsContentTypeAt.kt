/*
 * Resolves an index to the content type of the list item there, which may be null.
 */
package com.talratia.jalriro.feature.search

internal class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
