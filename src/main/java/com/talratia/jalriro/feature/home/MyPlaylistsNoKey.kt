/*
 * Key function that ignores the item and always returns null.
 */
package com.talratia.jalriro.feature.home

object MyPlaylistsNoKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
