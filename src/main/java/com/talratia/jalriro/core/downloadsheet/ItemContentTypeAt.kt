/*
 * Turns a content-type function on items into one that takes an index into items.
 */
package com.talratia.jalriro.core.downloadsheet

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
