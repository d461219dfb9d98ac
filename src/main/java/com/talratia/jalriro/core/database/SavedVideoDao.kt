/*
 * Reads and writes saved_videos keyed by url. observe and isSaved return Flows that Room re-emits
 * after any change to the table, so an upsert or delete updates them.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedVideoDao {
    @Query("SELECT * FROM saved_videos ORDER BY savedAt DESC")
    fun observe(): Flow<List<SavedVideoEntity>>

    @Query("SELECT COUNT(*) > 0 FROM saved_videos WHERE url = :url")
    fun isSaved(url: String): Flow<Boolean>

    @Upsert
    suspend fun upsert(entity: SavedVideoEntity)

    @Query("DELETE FROM saved_videos WHERE url IN (:urls)")
    suspend fun delete(urls: List<String>)
}
