/*
 * Each string is its own key, so Grouping operations such as eachCount tally duplicates, taking a
 * fresh source iterator per call.
 */
package com.talratia.jalriro.core.data

/** Groups strings by themselves, for counting occurrences. */
private class TopicsGrouping(private val source: Iterable<String>) :
    kotlin.collections.Grouping<String, String> {
    override fun keyOf(element: String): String = element
    override fun sourceIterator(): Iterator<String> = source.iterator()
}
