/*
 * Ignores its argument, so every item, null included, yields null.
 */
package com.talratia.jalriro.feature.search

// Default content type of a lazy items list: every item has none.
internal object ItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
