/*
 * Sorts play-history entries by a score that decays with age and rises with progress, highest
 * first.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.PlayHistoryEntry

private class SeedsComparator(private val now: Long) : Comparator<PlayHistoryEntry> {
    override fun compare(a: PlayHistoryEntry, b: PlayHistoryEntry): Int =
        compareValues(score(b), score(a))

    // Recency × partial completion.
    private fun score(e: PlayHistoryEntry): Double {
        val days = (now - e.openedAt).coerceAtLeast(0) / 86_400_000.0
        // A future openedAt counts as zero days; progress 0.5 one day old scores 1.0 / 2 = 0.5.
        return (0.5 + e.progress) / (1 + days)
    }
}
