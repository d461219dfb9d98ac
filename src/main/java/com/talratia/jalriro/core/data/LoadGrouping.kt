/*
 * Groups strings by themselves, so eachCount over it gives how often each distinct string occurs.
 */
package com.talratia.jalriro.core.data

private class LoadGrouping(private val source: Iterable<String>) :
    kotlin.collections.Grouping<String, String> {
    override fun keyOf(element: String): String = element
    override fun sourceIterator(): Iterator<String> = source.iterator()
}
