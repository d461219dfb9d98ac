/*
 * Reads and writes subscriptions through Room, keyed by url, with a live name-sorted list, a live
 * per-url subscribed count, a one-time snapshot and writes.
 */
package com.talratia.jalriro.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SubscriptionDao {
    /**
     * NOCASE sorts names without regard to case, so "apple" comes before "Banana".
     */
    @Query("SELECT * FROM subscriptions ORDER BY name COLLATE NOCASE")
    fun observe(): Flow<List<SubscriptionEntity>>

    /** Snapshot of every subscription. */
    @Query("SELECT * FROM subscriptions")
    suspend fun all(): List<SubscriptionEntity>

    /** Emits 1 while [url] is subscribed, 0 otherwise. */
    @Query("SELECT COUNT(*) FROM subscriptions WHERE url = :url")
    fun observeIs(url: String): Flow<Int>

    /**
     * REPLACE overwrites the whole row when the url exists, so subscribing again resets
     * subscribedAt and sets lastVideo to null unless it is passed in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(s: SubscriptionEntity)

    @Query("DELETE FROM subscriptions WHERE url = :url")
    suspend fun delete(url: String)

    @Query("UPDATE subscriptions SET lastVideo = :video WHERE url = :url")
    suspend fun setLastVideo(url: String, video: String?)
}
