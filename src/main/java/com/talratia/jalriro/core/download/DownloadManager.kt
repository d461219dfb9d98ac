/*
 * Declares what the UI can do with downloads: enqueue or submit requests, look up an existing
 * task, and pause or resume one task or all of them. It can also remove tasks by id and reschedule
 * them.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.flow.StateFlow

/**
 * Platform-neutral contract for a download engine.
 *
 * `speeds` is a flow of live per-id byte rates.
 */
interface DownloadManager {
    val speeds: StateFlow<Map<Long, Long>>
    suspend fun enqueue(request: DownloadRequest): Long
    suspend fun findExisting(request: DownloadRequest): DownloadTask?
    fun submit(request: DownloadRequest)
    fun pause(id: Long)
    fun resume(id: Long)
    fun pauseAll()
    fun resumeAll()
    suspend fun remove(ids: List<Long>)
    fun reschedule()
    /** Starts the engine; a no-op unless an engine overrides it. */
    fun start() {}
}
