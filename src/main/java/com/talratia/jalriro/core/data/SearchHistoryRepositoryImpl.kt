/*
 * Stores past search queries through the DAO and exposes them as a flow of plain query strings.
 * Input is normalized before it is written.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.SearchHistoryDao
import com.talratia.jalriro.core.database.SearchQueryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SearchHistoryRepositoryImpl(
    private val dao: SearchHistoryDao,
) : SearchHistoryRepository {
    override val recent: Flow<List<String>> =
        dao.observe().map { list -> list.map { it.query } }

    override suspend fun add(query: String) {
        // Blank queries are ignored. Otherwise the text is trimmed and stamped with the current
        // wall-clock time in milliseconds.
        if (query.isBlank()) return
        dao.upsert(SearchQueryEntity(query.trim(), System.currentTimeMillis()))
    }

    override suspend fun remove(query: String) = dao.delete(query)
    override suspend fun clear() = dao.clear()
}
