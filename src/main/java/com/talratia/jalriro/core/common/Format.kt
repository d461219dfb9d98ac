/*
 * Turns raw numbers into the short texts cards and lists show: file sizes, transfer speeds, counts
 * ("1.2M"), view lines, clock durations ("3:05", "1:02:03"), and reads a relative upload date
 * ("3 days ago") back into epoch millis. Unknown (negative) values give "" or "--".
 */
package com.talratia.jalriro.core.common

import java.util.Locale

object Format {
    private val sizeUnits = listOf("B", "KB", "MB", "GB", "TB")

    /** 1536 -> "1.5 KB"; whole bytes below 1 KB; "--" when unknown. */
    fun bytes(b: Long): String {
        if (b < 0) return "--"
        var v = b.toDouble()
        var unit = 0
        while (v >= 1024 && unit < sizeUnits.lastIndex) {
            v /= 1024
            unit++
        }
        return if (unit == 0) "$b B" else String.format(Locale.US, "%.1f %s", v, sizeUnits[unit])
    }

    /** Transfer speed in bytes per second, e.g. "2.4 MB/s". */
    fun speed(bps: Long): String = bytes(bps.coerceAtLeast(0)) + "/s"

    /** 950 -> "950", 1234 -> "1.2K", 3_400_000 -> "3.4M", 2_000_000_000 -> "2B". */
    fun count(n: Long): String {
        if (n < 1000) return n.toString()
        val (v, suffix) = when {
            n < 1_000_000 -> n / 1e3 to "K"
            n < 1_000_000_000 -> n / 1e6 to "M"
            else -> n / 1e9 to "B"
        }
        // One decimal below 10 ("1.2K"), none above ("12K"); a trailing ".0" is dropped.
        val text = if (v < 10) String.format(Locale.US, "%.1f", v).removeSuffix(".0")
        else v.toLong().toString()
        return text + suffix
    }

    /** "1.2M views", or "3K watching" for a live stream; "" when the count is unknown. */
    fun views(n: Long, isLive: Boolean): String = when {
        n < 0 -> ""
        isLive -> "${count(n)} watching"
        n == 1L -> "1 view"
        else -> "${count(n)} views"
    }

    /** 185 -> "3:05", 3723 -> "1:02:03"; "" when unknown. */
    fun duration(sec: Long): String {
        if (sec < 0) return ""
        val h = sec / 3600
        val m = sec % 3600 / 60
        val s = sec % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /** [duration] of a millisecond value. */
    fun durationMs(ms: Long): String = if (ms < 0) "" else duration(ms / 1000)

    private val ago = Regex("""(\d+)\s*(second|minute|hour|day|week|month|year)s?\s+ago""", RegexOption.IGNORE_CASE)

    /**
     * Epoch millis for a relative date such as "3 days ago" or "Streamed 2 hours ago", counted
     * back from now (months as 30 days, years as 365); 0 when the text holds no such date.
     */
    fun publishedAt(text: String?): Long {
        val m = ago.find(text ?: return 0) ?: return 0
        val n = m.groupValues[1].toLongOrNull() ?: return 0
        val unitMs = when (m.groupValues[2].lowercase()) {
            "second" -> 1_000L
            "minute" -> 60_000L
            "hour" -> 3_600_000L
            "day" -> 86_400_000L
            "week" -> 7 * 86_400_000L
            "month" -> 30 * 86_400_000L
            else -> 365 * 86_400_000L
        }
        return System.currentTimeMillis() - n * unitMs
    }
}
