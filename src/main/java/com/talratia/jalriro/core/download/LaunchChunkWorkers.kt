/*
 * Starts SegmentPlan.connectionsFor(total) IO coroutines that all drain one shared chunk queue.
 * coroutineScope returns only when every worker has finished, and a failure in one worker cancels
 * the others.
 */
package com.talratia.jalriro.core.download

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun DesktopDownloadEngine.launchChunkWorkers(
    total: Long,
    queue: ConcurrentLinkedQueue<Int>,
    url: String,
    headers: Map<String, String>,
    part: File,
    counter: AtomicLong,
    state: ChunkState,
) = coroutineScope {
    val workers = SegmentPlan.connectionsFor(total)
    repeat(workers) { launch(Dispatchers.IO) { drainChunkQueue(queue, url, headers, part, total, counter, state) } }
}
