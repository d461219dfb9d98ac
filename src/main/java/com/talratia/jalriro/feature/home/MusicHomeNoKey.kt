/*
 * Key function that always returns null, whatever item it gets.
 */
package com.talratia.jalriro.feature.home

object MusicHomeNoKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
