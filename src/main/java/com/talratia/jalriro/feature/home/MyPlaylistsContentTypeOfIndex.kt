/*
 * Returns the content type for a row index by applying contentType to that item.
 */
package com.talratia.jalriro.feature.home

class MyPlaylistsContentTypeOfIndex(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
