/*
 * Stores channel subscriptions through the DAO and builds video lists from them through the media
 * repository. Rows whose trimmed, lowercased names match count as one channel: subscribe and
 * unsubscribe delete such rows stored under other URLs, and the listed subscriptions are
 * deduplicated by that key. The feed and new-upload checks fetch every channel's videos tab
 * concurrently behind a semaphore and turn each channel's failure into an empty or missing result.
 * newUploads also stores each channel's newest video URL as the anchor for its next call.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.SubscriptionDao
import com.talratia.jalriro.core.database.SubscriptionEntity
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Subscription
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.Pair

class SubscriptionRepositoryImpl(
    private val dao: SubscriptionDao,
    private val media: MediaRepository,
) : SubscriptionRepository {

    /**
     * distinctBy keeps the first row for each name key, in the order the DAO returns them.
     */
    override val subscriptions: Flow<List<Subscription>> =
        dao.observe().map { list -> list.map { it.asModel() }.distinctBy { it.key } }

    override fun isSubscribed(url: String): Flow<Boolean> = dao.observeIs(url).map { it > 0 }

    override suspend fun all(): List<Subscription> =
        dao.all().map { it.asModel() }.distinctBy { it.key }

    override suspend fun subscribe(channel: MediaItem) {
        // Key by the channel page URL when we have it, so re-subscribes replace
        // instead of duplicating.
        val url = (channel.uploaderUrl.takeIf { channel.kind != ItemKind.CHANNEL } ?: channel.url)
        // A blank title falls back to the uploader name, so the name key still matches the channel
        // stored from a video.
        val name = channel.title.ifBlank { channel.uploader }
        val key = keyOf(name)

        // The same channel can be stored under several different URLs that all point at one
        // channel. Drop any row for this channel with a *different* URL but the same name
        // before upserting, keeping at most one per channel.
        dao.all()
            .filter { it.url != url && it.asModel().key == key }
            .forEach { dao.delete(it.url) }

        dao.upsert(
            SubscriptionEntity(
                url = url,
                name = name,
                avatar = channel.thumbnail ?: channel.uploaderAvatar,
                subscribedAt = System.currentTimeMillis(),
            )
        )
    }

    override suspend fun unsubscribe(url: String) {
        // Remove this exact row, plus any duplicate rows for the same channel (same
        // normalised name) under other URLs.
        val all = dao.all().map { it.asModel() }
        // An unknown URL gives no match and a null key, so nothing is deleted.
        val key = all.find { it.url == url }?.key
        all.filter { it.url == url || (key != null && it.key == key) }
            .forEach { dao.delete(it.url) }
    }

    /** Normalised channel name used to spot the same channel stored under different URLs. */
    private fun keyOf(name: String): String = name.trim().lowercase()

    private val Subscription.key: String
        get() = keyOf(name)

    /**
     * A channel's newest uploads, skipping Shorts and live streams, with the channel's own
     * name, URL and avatar filled in where an item lacks them.
     */
    private suspend fun uploads(s: Subscription, count: Int): List<MediaItem> =
        media.channelTab(s.url, ChannelTab.VIDEOS)
            .items
            .filter { it.kind == ItemKind.VIDEO && !it.isShort && !it.isLive }
            .take(count)
            .map { it.copy(
                uploader = it.uploader.ifBlank { s.name },
                uploaderUrl = it.uploaderUrl ?: s.url,
                uploaderAvatar = it.uploaderAvatar ?: s.avatar,
            ) }

    override suspend fun feed(perChannel: Int): List<MediaItem> = coroutineScope {
        // Cap concurrent channel fetches so many subscriptions don't all fire at once.
        val gate = Semaphore(permits = 4)
        // Each channel's failure becomes an empty list, so one bad channel neither cancels the
        // scope nor empties the whole feed.
        val lists = all().map { s ->
            async {
                gate.withPermit {
                    runCatching { uploads(s, perChannel) }.getOrElse { emptyList() }
                }
            }
        }.awaitAll()
        newestFirst(lists)
    }

    override suspend fun newUploads(): List<Pair<Subscription, List<MediaItem>>> =
        coroutineScope {
            val gate = Semaphore(3)
            dao.all().map { row ->
                async {
                    gate.withPermit {
                        val videos = runCatching { uploads(row.asModel(), 5) }.getOrNull()
                            ?: return@withPermit null
                        // Newest upload — what we remember as "seen".
                        val latest = videos.firstOrNull() ?: return@withPermit null
                        // This runs before the anchor check, so the first successful check for a
                        // channel only records its newest video and reports nothing.
                        dao.setLastVideo(row.url, latest.url)

                        // The videos BEFORE the last one we notified about are new.
                        // (First check — no record yet — sends nothing; we just store it.)
                        val anchor = row.lastVideo ?: return@withPermit null
                        // With videos A, B, C and anchor B, fresh is [A]; if the anchor is not
                        // among the five fetched, all five count as new.
                        val fresh = videos.takeWhile { it.url != anchor }
                        if (fresh.isEmpty()) null else row.asModel() to fresh
                    }
                }
            }.awaitAll().filterNotNull()
        }

    /**
     * The stored lastVideo is not carried into the model.
     */
    private fun SubscriptionEntity.asModel() = Subscription(url, name, avatar, subscribedAt)

    /**
     * Items with publishedAt at or below zero sort after all dated ones; the sort is stable, so
     * they keep their flattened order. distinctBy keeps the first item for each URL.
     */
    companion object {
        /** Newest first: items with a known date (newest → oldest), then undated ones in source order. */
        fun newestFirst(lists: List<List<MediaItem>>): List<MediaItem> =
            lists.flatten().distinctBy { it.url }.sortedWith(
                compareByDescending<MediaItem> { it.publishedAt > 0 }.thenByDescending { it.publishedAt },
            )
    }
}
