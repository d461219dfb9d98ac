/*
 * Turns a list index into a content type by applying contentType to that element.
 */
package com.talratia.jalriro.feature.home

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
