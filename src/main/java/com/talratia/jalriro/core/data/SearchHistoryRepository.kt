/*
 * Contract for recent searches: observe the list, add a query, drop one entry, or clear all.
 */
package com.talratia.jalriro.core.data

import kotlinx.coroutines.flow.Flow

/** Recent-search history. */
interface SearchHistoryRepository {
    val recent: Flow<List<String>>

    /** Adds [query] to the history. */
    suspend fun add(query: String)

    /** Drops a single entry. */
    suspend fun remove(query: String)

    suspend fun clear()
}
