/*
 * Index adapter returning the content type function's result for that item, possibly null.
 */
package com.talratia.jalriro.feature.search

internal class ItemsContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
