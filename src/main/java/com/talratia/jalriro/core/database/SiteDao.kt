/*
 * Reads and writes the sites table through Room, and the ordered list comes back as a Flow that
 * emits again after each insert, delete or rename.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SiteDao {
    /**
     * When two rows share a position, id breaks the tie, so the list order stays stable.
     */
    @Query("SELECT * FROM sites ORDER BY position ASC, id ASC")
    fun observe(): Flow<List<SiteEntity>>

    @Query("SELECT COUNT(*) FROM sites")
    suspend fun count(): Int

    @Insert
    suspend fun insert(site: SiteEntity): Long

    @Insert
    suspend fun insertAll(sites: List<SiteEntity>)

    @Query("DELETE FROM sites WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    /**
     * A nonzero count means that the url or the name alone already matches some row.
     */
    @Query("SELECT COUNT(*) FROM sites WHERE url = :url OR name = :name")
    suspend fun countUrlOrName(url: String, name: String): Int

    // Only renames builtIn rows; user-added sites (builtIn = 0) are left untouched.
    @Query("UPDATE sites SET name = :name WHERE url = :url AND builtIn = 1")
    suspend fun renameBuiltIn(url: String, name: String)
}
