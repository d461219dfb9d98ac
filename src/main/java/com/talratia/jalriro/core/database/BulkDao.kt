/*
 * Persists bulk-download jobs and their ordered items: insertJob returns the generated id that
 * each item's jobId refers to, and updateItem rewrites an item's status as work proceeds. The Flow
 * methods re-emit whenever their tables change.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BulkDao {
    @Query("SELECT * FROM bulk_jobs ORDER BY createdAt DESC")
    fun observeJobs(): Flow<List<BulkJobEntity>>

    @Query("SELECT * FROM bulk_jobs WHERE id = :id")
    fun observeJob(id: Long): Flow<BulkJobEntity?>

    @Query("SELECT * FROM bulk_items WHERE jobId = :jobId ORDER BY position")
    fun observeItems(jobId: Long): Flow<List<BulkItemEntity>>

    @Query("SELECT * FROM bulk_items ORDER BY jobId, position")
    fun observeAllItems(): Flow<List<BulkItemEntity>>

    @Insert
    suspend fun insertJob(job: BulkJobEntity): Long

    @Insert
    suspend fun insertItems(items: List<BulkItemEntity>)

    @Query("SELECT * FROM bulk_jobs WHERE id = :id")
    suspend fun job(id: Long): BulkJobEntity?

    @Query("SELECT * FROM bulk_items WHERE jobId = :jobId ORDER BY position")
    suspend fun items(jobId: Long): List<BulkItemEntity>

    /**
     * Finds items still PENDING or CHECKING across all jobs, in job then position order.
     */
    @Query("SELECT * FROM bulk_items WHERE status IN ('PENDING', 'CHECKING') ORDER BY jobId, position")
    suspend fun unfinished(): List<BulkItemEntity>

    @Update
    suspend fun updateItem(item: BulkItemEntity)

    @Query("SELECT * FROM bulk_items WHERE id = :id")
    suspend fun item(id: Long): BulkItemEntity?

    @Query("DELETE FROM bulk_items WHERE jobId = :jobId")
    suspend fun deleteItems(jobId: Long)

    /**
     * Removes only the job row, while its items are deleted separately by deleteItems.
     */
    @Query("DELETE FROM bulk_jobs WHERE id = :jobId")
    suspend fun deleteJob(jobId: Long)
}
