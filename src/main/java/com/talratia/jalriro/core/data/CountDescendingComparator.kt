/*
 * Equal counts compare as zero, so the sort's stability or a tie-breaking comparator decides their
 * order.
 */
package com.talratia.jalriro.core.data

/** Orders entries by count, highest first. */
private class CountDescendingComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>) =
        compareValues(b.value, a.value)
}
