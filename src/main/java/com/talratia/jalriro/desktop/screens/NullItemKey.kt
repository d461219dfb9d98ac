/*
 * Returns null for every input, whatever argument it is given.
 */
package com.talratia.jalriro.desktop.screens

/** Default lazy-grid item function that always yields null. */
internal class NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
