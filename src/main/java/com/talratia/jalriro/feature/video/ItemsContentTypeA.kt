/*
 * Turns a list index into a content type by applying contentType to the item there.
 */
package com.talratia.jalriro.feature.video

internal class ItemsContentTypeA(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
