/*
 * Keeps two app-wide StateFlow slots, a requested tab and a pending search; callers set them and
 * the receiver reads then clears each.
 */
package com.talratia.jalriro.core.navigation

import com.talratia.jalriro.core.model.SearchFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One-way event signal: any screen can call [show] to request a specific
 * top-level tab. The receiver clears the request with [consumed].
 */
object HomeTabs {
    const val YOUTUBE = 1

    private val _request = MutableStateFlow<Int?>(null)
    val request: StateFlow<Int?> = _request

    fun show(tab: Int) { _request.value = tab }
    /**
     * Null means no pending request.
     */
    fun consumed() { _request.value = null }

    /** Pending search query — cleared with [searchConsumed]. */
    private val _search = MutableStateFlow<Pair<String, SearchFilter?>?>(null)
    val search: StateFlow<Pair<String, SearchFilter?>?> = _search

    /**
     * Query is stored before the tab request, so a receiver reacting to the tab can already read
     * it.
     */
    fun searchYouTube(query: String, filter: SearchFilter? = null) {
        _search.value = query to filter
        show(YOUTUBE)
    }
    fun searchConsumed() { _search.value = null }
}
