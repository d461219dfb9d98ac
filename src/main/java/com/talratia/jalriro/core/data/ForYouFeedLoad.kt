/*
 * Builds the first "For you" page: it fetches details for every seed in parallel, then launches
 * upload fetches for channels and searches for the first two watch topics so they run together in
 * the caller's scope. All candidate lists go through ForYouFeed.mix with the watched set. The page
 * carries a More cursor holding the remaining topic searches and the keys already shown. If
 * nothing is collected, the trending chart is returned instead.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.common.QtLog
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Page
import com.talratia.jalriro.core.model.PlayHistoryEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Построение первой страницы «Для вас»: связанные ролики зёрен, загрузки частых и подписанных
 * каналов и поиск по темам просмотров, смешанные в одну ленту.
 */
private class ForYouFeedLoad(
    private val seeds: List<PlayHistoryEntry>,
    private val followed: List<String>,
    private val entries: List<PlayHistoryEntry>,
    private val watched: Set<String>,
    private val feed: ForYouFeed,
) {
    suspend fun run(scope: CoroutineScope): Page<MediaItem> {
        // 1) Кандидаты из связанного пакета каждого зерна.
        val details = seeds.map { seed -> scope.async { feed.fetchDetails(seed) } }.awaitAll().filterNotNull()
        val related = details.map { it.related }
        // 2) Самые часто всплывающие каналы среди связанных, плюс подписки.
        val channels = details.mapNotNull { it.item.uploaderUrl }
            .groupingBy { url -> url }.eachCount()
            .entries.sortedByDescending { it.value }.take(3).map { it.key }
            .plus(followed).distinct()
        // With uploader counts A3, B2, C1, D1 the top three are A, B and one of C or D; followed
        // [B, E] is then appended and distinct drops the repeated B.
        val uploads = channels.map { url -> scope.async { feed.fetchUploads(url) } }
        // 3) Поиск по тематическим словам просмотров — первые 2 сразу,
        // следующие дозагружаются при пролистывании.
        val topics = ForYouFeed.topics(entries.map { it.title })
        val firstSearches = topics.take(2).map { word -> scope.async { feed.fetchFirstSearch(word) } }
        // Uploads are awaited only after the topic searches have started, so both groups are in
        // flight at once.
        val fromChannels = uploads.awaitAll()
        val fromTopics = firstSearches.awaitAll()
        val mixed = ForYouFeed.mix(related + fromChannels + fromTopics, watched)
        QtLog.i("ForYouFeed", "seeds ${seeds.size}/${details.size}, related ${related.sumOf { it.size }}, " +
            "channels ${channels.size}:${fromChannels.sumOf { it.size }}, topics ${topics.size}:${fromTopics.sumOf { it.size }}, " +
            "mixed ${mixed.size}")
        return if (mixed.isNotEmpty())
            // Topics beyond the first two become lazy search calls, run only when the user scrolls
            // further.
            Page(
                mixed,
                ForYouFeed.More(
                    queriesLeft = topics.drop(2).map { word -> suspend { feed.media.search(word) } },
                    channelsLeft = ForYouFeed.TRENDING_START,
                    watched = watched,
                    emitted = mixed.map { ForYouFeed.key(it) }.toSet(),
                ),
            )
        // Ничего не собрали — чарт трендов.
        else feed.media.trending()
    }
}
