/*
 * A function that returns null for any argument, whatever its type or value.
 */
package com.talratia.jalriro.feature.search

object SearchScreenSuggestionsNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
