/*
 * Declares the Room database that holds every app table at schema version 10 and hands out one DAO
 * per feature area. Room builds the concrete class through the constructor object, so all DAOs
 * come from one database instance and share its connections and invalidation tracking.
 */
package com.talratia.jalriro.core.database

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Setting exportSchema to false means Room writes no schema file at build time.
 */
@Database(
    entities = [DownloadEntity::class, SiteEntity::class, HistoryEntity::class, BookmarkEntity::class, SearchQueryEntity::class, DeletedHistoryEntity::class, PlayHistoryEntity::class, SavedVideoEntity::class, BulkJobEntity::class, BulkItemEntity::class, LocalPlaylistEntity::class, LocalPlaylistItemEntity::class, SubscriptionEntity::class],
    version = 10,
    exportSchema = false,
)
@ConstructedBy(JalriRoDatabaseConstructor::class)
abstract class JalriRoDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao
    abstract fun siteDao(): SiteDao
    abstract fun historyDao(): HistoryDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun searchHistoryDao(): SearchHistoryDao
    abstract fun deletedHistoryDao(): DeletedHistoryDao
    abstract fun playHistoryDao(): PlayHistoryDao
    abstract fun savedVideoDao(): SavedVideoDao
    abstract fun bulkDao(): BulkDao
    abstract fun localPlaylistDao(): LocalPlaylistDao
    abstract fun subscriptionDao(): SubscriptionDao
}
