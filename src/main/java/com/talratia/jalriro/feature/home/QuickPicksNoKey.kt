/*
 * Key function returning null for every item it is given.
 */
package com.talratia.jalriro.feature.home

object QuickPicksNoKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
