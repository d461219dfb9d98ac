/*
 * Stores each bulk-job link as a row, indexed by jobId for per-job lookups; status, message and
 * downloadId track that link's progress.
 */
package com.talratia.jalriro.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One link inside a [BulkJobEntity]. [position] is the link's order within its job.
 */
@Entity(
    tableName = "bulk_items",
    indices = [Index("jobId")],
)
data class BulkItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jobId: Long,
    val position: Int,
    val link: String,
    val title: String?,
    val status: String,
    val message: String?,
    val downloadId: Long,
)
