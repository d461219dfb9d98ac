/*
 * Takes any argument, null included, and always answers null.
 */
package com.talratia.jalriro.feature.search

// Default content type of a lazy items list: every item has none.
internal object ItemsNullContentType2 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
