/*
 * Orders string-keyed map entries by value, largest first, and treats equal values as a tie.
 */
package com.talratia.jalriro.core.data

private class EntryValueDescendingComparator<V : Comparable<V>> : Comparator<Map.Entry<String, V>> {
    override fun compare(a: Map.Entry<String, V>, b: Map.Entry<String, V>): Int =
        compareValues(b.value, a.value)
}
