/*
 * Turns a row index into a key by looking up that item first.
 */
package com.talratia.jalriro.feature.home

class MusicHomeKeyOfIndex(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
