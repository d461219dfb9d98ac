/*
 * Declares subscription storage and the fetching of uploads from subscribed channels, both as one
 * combined feed and grouped per subscription.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Subscription
import kotlinx.coroutines.flow.Flow

interface SubscriptionRepository {
    val subscriptions: Flow<List<Subscription>>
    fun isSubscribed(url: String): Flow<Boolean>
    suspend fun subscribe(channel: MediaItem)
    suspend fun unsubscribe(url: String)
    suspend fun all(): List<Subscription>

    suspend fun feed(perChannel: Int = 12): List<MediaItem>

    /**
     * Each pair links a subscription to the new items found for it.
     */
    suspend fun newUploads(): List<Pair<Subscription, List<MediaItem>>>
}
