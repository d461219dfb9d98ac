/*
 * Keeps deleted history entries, newest deletion first; rows are added in batches and removed
 * either by id or all at once.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DeletedHistoryDao {
    @Query("SELECT * FROM deleted_history ORDER BY deletedAt DESC")
    fun observe(): Flow<List<DeletedHistoryEntity>>

    @Insert
    suspend fun insertAll(items: List<DeletedHistoryEntity>)

    @Query("DELETE FROM deleted_history WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    /**
     * Empties the whole table, unlike delete.
     */
    @Query("DELETE FROM deleted_history")
    suspend fun clear()
}
