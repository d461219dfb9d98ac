/*
 * Wraps a comparator and breaks its ties by ascending key, so distinct keys always get a fixed
 * order.
 */
package com.talratia.jalriro.core.data

private class EntryKeyThenBy<K : Comparable<K>, V>(
    private val previous: Comparator<Map.Entry<K, V>>,
) : Comparator<Map.Entry<K, V>> {
    override fun compare(a: Map.Entry<K, V>, b: Map.Entry<K, V>): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.key, b.key)
}
