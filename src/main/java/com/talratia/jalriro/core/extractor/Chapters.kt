/*
 * Turns an HTML description into chapters by stripping tags, matching timestamped lines and
 * rejecting lists that don't form a valid timeline.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.Chapter

object Chapters {
    fun fromDescription(html: String, durationMs: Long): List<Chapter> {
        // Breaks become newlines before other tags are stripped, keeping one chapter per line.
        val text = html.replace(Regex("<br\\s*/?>"), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
        val chapters = text.lines().mapNotNull { line ->
            val m = LINE.find(line) ?: return@mapNotNull null
            // Each colon-separated part multiplies the running total by 60 before adding, so
            // "1:02:03" gives 3723 s, which is 3723000 ms.
            val t = m.groupValues[1].split(':').fold(0L) { acc, p -> acc * 60 + p.toLong() } * 1000
            Chapter(m.groupValues[2].trim(), t)
        }
        // Only fully structured timelines count: at least three entries, starting at 0,
        // strictly rising, with the last one starting before the end of the duration.
        if (chapters.size < 3) return emptyList()
        if (chapters.first().startMs != 0L) return emptyList()
        if (chapters.zipWithNext().any { (a, b) -> b.startMs <= a.startMs }) return emptyList()
        // A zero or negative duration skips the end check.
        if (durationMs > 0 && chapters.last().startMs >= durationMs) return emptyList()
        return chapters
    }

    private val LINE = Regex("""^\s*[\[(]?((?:\d{1,2}:)?\d{1,2}:\d{2})[\])]?\s*[-–—:|•]?\s*(.+?)\s*$""")
}
