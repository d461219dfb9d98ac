/*
 * Declares storage for playback progress keyed by string: a live flow and a one-shot snapshot of
 * entries, and saves of position and duration with optional metadata.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.PlayHistoryEntry

import kotlinx.coroutines.flow.Flow

interface PlaybackHistoryRepository {
    val entries: Flow<List<PlayHistoryEntry>>

    /** One-shot snapshot. */
    suspend fun all(): List<PlayHistoryEntry>

    /**
     * opened defaults to false, and thumbnail and uploader default to null.
     */
    suspend fun save(
        key: String,
        title: String,
        positionMs: Long,
        durationMs: Long,
        opened: Boolean = false,
        thumbnail: String? = null,
        uploader: String? = null,
    )

    /** Drops the whole log. */
    suspend fun clear()

    /** Drops just [keys]. */
    suspend fun remove(keys: List<String>)

    companion object {
        // The shared constant is 300.
        const val MAX_ENTRIES = 300
    }
}
