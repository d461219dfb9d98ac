/*
 * Ignores its argument; every call yields null, whatever item is passed.
 */
package com.talratia.jalriro.feature.home

/**
 * Returns null for every list item.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
