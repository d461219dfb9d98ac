package com.talratia.jalriro.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved bulk-download job; its links are [BulkItemEntity] rows. */
@Entity(tableName = "bulk_jobs")
data class BulkJobEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val folder: String,
    val createdAt: Long,
    @ColumnInfo(defaultValue = "P720") val quality: String = "P720",
)
