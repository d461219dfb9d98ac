/*
 * Defines the browser data contract: Sites, History and Bookmarks are each read as a Flow of lists
 * and changed through suspend functions, so callers collect the Flows and issue writes from a
 * coroutine.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.Bookmark
import com.talratia.jalriro.core.model.HistoryEntry
import com.talratia.jalriro.core.model.Site
import kotlinx.coroutines.flow.Flow

/**
 * Browser data: saved Sites (home apps), visit History, and Bookmarks.
 */
interface BrowserRepository {
    // Sites (home apps)
    val sites: Flow<List<Site>>
    suspend fun addSite(name: String, url: String)
    /** Removes the chosen Sites. */
    suspend fun deleteSites(ids: List<Long>)

    // History
    val history: Flow<List<HistoryEntry>>
    suspend fun recordVisit(title: String, url: String)
    suspend fun deleteHistory(id: Long)
    suspend fun clearHistory()

    // Bookmarks
    val bookmarks: Flow<List<Bookmark>>
    /**
     * Returns a Flow for one URL rather than a single answer, so it is collected rather than
     * awaited.
     */
    fun isBookmarked(url: String): Flow<Boolean>
    /** Bookmarks [url] if not saved, removes it if it is. */
    suspend fun toggleBookmark(title: String, url: String)
    suspend fun removeBookmark(url: String)
}
