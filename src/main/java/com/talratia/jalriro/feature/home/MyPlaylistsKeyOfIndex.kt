/*
 * Looks up the playlist at a row index and returns its key.
 */
package com.talratia.jalriro.feature.home

class MyPlaylistsKeyOfIndex(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
