/*
 * Contract for saved videos: observe the whole list or one URL's saved state, save an entry, and
 * bulk-remove by URL.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.SavedVideo
import kotlinx.coroutines.flow.Flow

interface SavedVideosRepository {
    val saved: Flow<List<SavedVideo>>
    fun isSaved(url: String): Flow<Boolean>
    suspend fun save(video: SavedVideo)

    /** Bulk-delete by URL. */
    suspend fun remove(urls: List<String>)
}
