/*
 * Worker loop that takes chunk indexes from a shared queue until it is empty and downloads each
 * range into the part file.
 */
package com.talratia.jalriro.core.download

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

internal suspend fun DesktopDownloadEngine.drainChunkQueue(
    queue: ConcurrentLinkedQueue<Int>,
    url: String,
    headers: Map<String, String>,
    part: File,
    total: Long,
    counter: AtomicLong,
    state: ChunkState,
) {
    while (true) {
        val index = queue.poll() ?: break
        fetchRange(url, headers, part, SegmentPlan.range(index, total), counter)
        // A chunk is marked done only after its fetch returns, so a failed range is never
        // recorded.
        state.markDone(index)
    }
}
