/*
 * Room access to the browser history table: a live feed of the newest 500 visits, inserts, and
 * deletion by url, by id, or of everything.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Query("SELECT * FROM browser_history ORDER BY visitedAt DESC LIMIT 500")
    fun observe(): Flow<List<HistoryEntity>>

    @Insert
    suspend fun insert(entry: HistoryEntity)

    /**
     * Removes every visit with that url, not just one row.
     */
    @Query("DELETE FROM browser_history WHERE url = :url")
    suspend fun deleteUrl(url: String)

    @Query("DELETE FROM browser_history WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM browser_history")
    suspend fun clear()
}
