/*
 * Keeps recent searches with one row per distinct query text. Upserting a repeated query only
 * refreshes its searchedAt, and observe shows just the newest 20.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SearchHistoryDao {
    @Query("SELECT * FROM search_history ORDER BY searchedAt DESC LIMIT 20")
    fun observe(): Flow<List<SearchQueryEntity>>

    @Upsert
    suspend fun upsert(entity: SearchQueryEntity)

    @Query("DELETE FROM search_history WHERE `query` = :query")
    suspend fun delete(query: String)

    @Query("DELETE FROM search_history")
    suspend fun clear()
}
