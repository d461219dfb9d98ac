/*
 * Declares the Room access operations for the play_history table. Entries are upserted, and read
 * newest-first by openedAt either once or as a live Flow. They can also be looked up by itemKey,
 * or deleted all at once, by key, or all but the most recent.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PlayHistoryDao {
    @Upsert
    suspend fun upsert(entity: PlayHistoryEntity)

    @Query("SELECT * FROM play_history ORDER BY openedAt DESC")
    fun observe(): Flow<List<PlayHistoryEntity>>

    @Query("SELECT * FROM play_history ORDER BY openedAt DESC")
    suspend fun all(): List<PlayHistoryEntity>

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM play_history WHERE itemKey = :key")
    suspend fun get(key: String): PlayHistoryEntity?

    @Query("DELETE FROM play_history WHERE itemKey NOT IN (SELECT itemKey FROM play_history ORDER BY openedAt DESC LIMIT :keep)")
    suspend fun trim(keep: Int)

    @Query("DELETE FROM play_history")
    suspend fun clear()

    @Query("DELETE FROM play_history WHERE itemKey IN (:keys)")
    suspend fun delete(keys: List<String>)
}
