/*
 * Applies contentType to items[index], giving each quick pick row its content type.
 */
package com.talratia.jalriro.feature.home

class QuickPicksContentTypeOfIndex(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
