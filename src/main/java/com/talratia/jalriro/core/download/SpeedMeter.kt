/*
 * Turns timestamped byte counts into a bytes-per-second rate, keeping only samples at most 2000 ms
 * old.
 */
package com.talratia.jalriro.core.download

/** Sliding ~2 s window over bytes added; thread-safe. */
class SpeedMeter {
    private val window = ArrayDeque<Pair<Long, Int>>()
    @Synchronized fun add(n: Int) {
        val now = System.currentTimeMillis()
        window.addLast(now to n)
        while (window.isNotEmpty() && now - window.first().first > 2000) window.removeFirst()
    }
    @Synchronized fun bytesPerSecond(): Long {
        if (window.isEmpty()) return 0
        val now = System.currentTimeMillis()
        while (window.isNotEmpty() && now - window.first().first > 2000) window.removeFirst()
        if (window.isEmpty()) return 0
        // The 250 ms floor avoids dividing by zero. A single fresh sample of 1000 bytes reads as
        // 1000 × 1000 / 250 = 4000 B/s.
        val span = (now - window.first().first).coerceAtLeast(250)
        return window.sumOf { it.second.toLong() } * 1000 / span
    }
}
