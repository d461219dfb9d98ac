/*
 * Key selector that ignores its item and always returns null.
 */
package com.talratia.jalriro.feature.video

internal object ItemsNoKeyB : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
