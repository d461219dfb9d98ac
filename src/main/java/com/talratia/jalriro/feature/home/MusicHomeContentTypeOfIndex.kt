/*
 * Maps a row index to its content type by applying contentType to items[index].
 */
package com.talratia.jalriro.feature.home

class MusicHomeContentTypeOfIndex(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
