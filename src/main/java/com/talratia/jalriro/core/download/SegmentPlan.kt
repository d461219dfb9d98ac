/*
 * Gives the chunk count and inclusive byte range of each segment.
 */
package com.talratia.jalriro.core.download

// Splits a transfer into 4 MiB chunks and picks a connection count by size:
// one below 2 MiB, four below 24 MiB, eight above.
object SegmentPlan {
    const val CHUNK = 4L * 1024 * 1024
    fun chunkCount(total: Long, chunk: Long = CHUNK): Int =
        ((total + chunk - 1) / chunk).toInt()
    fun range(i: Int, total: Long, chunk: Long = CHUNK): LongRange {
        val start = i * chunk
        // The last range is clipped to the total: range(2) of 10 MiB is 8388608..10485759.
        return start..minOf(start + chunk, total) - 1
    }
    fun connectionsFor(total: Long): Int = when {
        total < 2L * 1024 * 1024 -> 1
        total < 24L * 1024 * 1024 -> 4
        else -> 8
    }
}
