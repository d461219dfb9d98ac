/*
 * Holds a bulk job with its resolved rows and tallies them by state; finished counts every row not
 * waiting, checking or downloading.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.downloadsheet.BulkJob

/** A bulk job with its items resolved against the live download feed. */
data class BulkView(val job: BulkJob, val rows: List<BulkRow>) {
    fun count(s: LinkState) = rows.count { it.state == s }
    val finished: Int get() =
        rows.count { it.state !in setOf(LinkState.WAITING, LinkState.CHECKING, LinkState.DOWNLOADING) }
}
