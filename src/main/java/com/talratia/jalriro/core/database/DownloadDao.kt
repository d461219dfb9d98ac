/*
 * Room data-access interface for the downloads table, where a zero deletedAt marks a live row and
 * a positive value marks a row in the trash. Flow methods re-emit whenever the table changes,
 * while suspend methods do one-off reads and writes. Targeted UPDATE queries change the status,
 * byte counts or playback position without rewriting the row, whereas update replaces every column
 * from an entity loaded earlier.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.talratia.jalriro.core.model.DownloadStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {

    @Query("SELECT * FROM downloads WHERE deletedAt = 0 ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DownloadEntity>>

    /**
     * Trash is listed most recently deleted first.
     */
    @Query("SELECT * FROM downloads WHERE deletedAt > 0 ORDER BY deletedAt DESC")
    fun observeTrash(): Flow<List<DownloadEntity>>

    /**
     * The bound is strict: with before = 1000, a row deleted at 1000 is kept.
     */
    @Query("SELECT * FROM downloads WHERE deletedAt > 0 AND deletedAt < :before")
    suspend fun trashOlderThan(before: Long): List<DownloadEntity>

    /**
     * The count includes trashed rows, because deletedAt is not filtered.
     */
    @Query("SELECT COUNT(*) FROM downloads WHERE filePath = :path")
    suspend fun countWithPath(path: String): Int

    @Query("SELECT * FROM downloads WHERE id = :id")
    fun observe(id: Long): Flow<DownloadEntity?>

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun get(id: Long): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE pageUrl = :pageUrl AND quality IS :quality AND deletedAt = 0 LIMIT 1")
    suspend fun findExisting(pageUrl: String, quality: String?): DownloadEntity?

    @Insert
    suspend fun insert(entity: DownloadEntity): Long

    @Update
    suspend fun update(entity: DownloadEntity)

    /**
     * The error defaults to null, so a status change without one clears any earlier error.
     */
    @Query("UPDATE downloads SET status = :status, error = :error WHERE id = :id")
    suspend fun updateStatus(id: Long, status: DownloadStatus, error: String? = null)

    /**
     * The totals are left untouched; updateTransfer also rewrites them.
     */
    @Query("UPDATE downloads SET downloadedBytes = :video, audioDownloadedBytes = :audio WHERE id = :id")
    suspend fun updateProgress(id: Long, video: Long, audio: Long)

    @Query("""
        UPDATE downloads
        SET downloadedBytes = :video, audioDownloadedBytes = :audio,
            totalBytes = :videoTotal, audioTotalBytes = :audioTotal
        WHERE id = :id
    """)
    suspend fun updateTransfer(id: Long, video: Long, audio: Long, videoTotal: Long, audioTotal: Long)

    @Query("UPDATE downloads SET lastPlayedPositionMs = :pos WHERE id = :id")
    suspend fun updatePosition(id: Long, pos: Long)

    // Newest live entry of the same quality that matches by source page, by
    // title and host, or by a URL starting with the given file prefix.
    @Query("""
        SELECT * FROM downloads
        WHERE deletedAt = 0
          AND quality IS :quality
          AND (
              (:page IS NOT NULL AND pageUrl = :page)
              OR (:title IS NOT NULL AND title = :title AND sourceHost IS :host)
              OR (:file IS NOT NULL AND substr(url, 1, length(:file)) = :file)
          )
        ORDER BY id DESC LIMIT 1
    """)
    /**
     * IS makes a null quality or host match a null column. The file test is a prefix match: "/a/b"
     * matches "/a/b.mp4". Higher ids win.
     */
    suspend fun findSame(
        page: String?,
        title: String?,
        host: String?,
        quality: String?,
        file: String?,
    ): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE status IN (:statuses) AND deletedAt = 0 ORDER BY createdAt ASC")
    suspend fun byStatus(statuses: List<DownloadStatus>): List<DownloadEntity>

    /**
     * Returns trashed rows too, and null entries where no file path is set.
     */
    @Query("SELECT filePath FROM downloads")
    suspend fun allPaths(): List<String?>

    /**
     * This is a hard delete, unlike the deletedAt soft delete, and an empty list removes nothing.
     */
    @Query("DELETE FROM downloads WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)
}
