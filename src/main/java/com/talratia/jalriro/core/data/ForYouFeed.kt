/*
 * Builds a personalised video feed that is paged by an opaque token. The first call to load reads
 * play history and followed channels, then queues suspend fetches: mixes from recent plays,
 * searches for topics mined from finished titles, and a few uploads per followed channel. loadMore
 * runs two queued fetches per page, and the More token carries the queue forward. Once the queue
 * is empty, the same token pages the trending stream instead. The companion functions key, seeds,
 * topics and mix are pure helpers, and both the first page and later pages reuse them.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Page
import com.talratia.jalriro.core.model.PlayHistoryEntry
import com.talratia.jalriro.core.model.SearchFilter
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Builds the **For You** feed from what you watch and the channels you follow,
 * as a paginated stream.
 *
 * The first screen is seeded from your most recent history and a few of your
 * subscriptions. Each further [load] works through the remaining fetches, two
 * at a time, and once those are spent falls through to the trending stream.
 * Results are deduped so nothing repeats across the whole feed, and videos you
 * have already finished are left out.
 */
class ForYouFeed(
    private val media: MediaRepository,
    private val history: PlaybackHistoryRepository,
    private val subscriptions: SubscriptionRepository,
) {
    /**
     * Page token for load. watched holds keys of finished videos, and seen holds keys already
     * emitted on earlier pages. trending is the trending stream's own token, or TRENDING_START
     * before its first fetch.
     */
    private class More(
        val tasks: List<suspend () -> Page<MediaItem>>,
        val trending: Any?,
        val watched: Set<String>,
        val seen: Set<String>,
    )

    /**
     * Provides the next page of the feed.
     *
     * @param category the selected category.
     * @param page the token from the previous `Page.nextPage`, or `null` for the first page.
     */
    suspend fun load(
        category: FeedCategory,
        page: Any? = null,
    ): Page<MediaItem> {
        // A subsequent load hands back the state we emitted with the previous page.
        if (page is More) return loadMore(page)

        // A topic category is a plain video search.
        category.query?.let { return topicPage(category, page) }

        // Subscriptions are much simpler: just show the latest from all
        // subscribed channels.
        if (category == FeedCategory.SUBSCRIPTIONS) {
            val feed = subscriptions.feed()
            return Page(items = feed)
        }

        /**
         * A failing history read gives an empty list instead of an error. Entries without a
         * YouTube video id are dropped before seeding.
         */
        val watched =
            runCatching { history.all() }
                .getOrDefault(emptyList())
                .filter { Urls.youtubeVideoId(it.pageUrl) != null } // YouTube only
        // Channels you actually follow, blended into the first screen alongside
        // your history. A little randomness each load so the feed isn't identical
        // every time.
        val followed =
            runCatching { subscriptions.all() }
                .getOrDefault(emptyList())
                .shuffled()
                .take(SUBSCRIBED)
                .map { it.url }

        // No watch history AND no subscriptions: fall back to trending so the feed
        // is never empty, paged with the same token as the trending tail.
        if (watched.isEmpty() && followed.isEmpty()) {
            return loadMore(More(emptyList(), TRENDING_START, emptySet(), emptySet()))
        }

        // Videos already finished are kept out of the feed; the most recent
        // history entries seed it.
        val seen = watched.filter { it.progress > WATCHED }.mapNotNull { Urls.youtubeVideoId(it.pageUrl) }.toSet()
        /**
         * Seeds come from all YouTube history, finished or not, while topics use finished titles
         * only.
         */
        val picks = seeds(watched, System.currentTimeMillis())

        /**
         * The queue is ordered mixes, then topic searches, then channel uploads. With 6 seeds, 5
         * topics and 4 channels there are 15 tasks, so the first page runs two mixes and trending
         * starts on the ninth page. The lambdas only start when loadMore invokes them.
         */
        return coroutineScope {
            val tasks = ArrayList<suspend () -> Page<MediaItem>>()
            picks.forEach { seed -> tasks.add { media.mix(seed.pageUrl!!) } }
            topics(watched.filter { it.progress > WATCHED }.map { it.title })
                .forEach { topic -> tasks.add { media.search(topic, SearchFilter.VIDEOS, null) } }
            followed.forEach { url -> tasks.add { Page(media.channel(url).videos.items.take(CHANNELS)) } }
            loadMore(More(tasks, TRENDING_START, seen, emptySet()))
        }
    }

    /**
     * Runs the next batch of pending fetches and interleaves their results;
     * once none are left, keeps paging the trending stream.
     */
    private suspend fun loadMore(m: More): Page<MediaItem> {
        if (m.tasks.isNotEmpty()) {
            // The next two pending fetches, run concurrently; a failed one yields nothing.
            val now = coroutineScope {
                // runCatching turns a failed fetch into an empty list, so one failing source never
                // fails the whole page. A page can therefore come back empty while still pointing
                // to the next batch.
                m.tasks.take(2)
                    .map { task -> async { runCatching { task() }.getOrNull()?.items.orEmpty() } }
                    .awaitAll()
            }
            // mix already removes finished videos and duplicates within this batch. This filter
            // also removes anything shown on earlier pages.
            val items = mix(now, m.watched).filter { key(it) !in m.seen }
            val rest = m.tasks.drop(2)
            return Page(
                items = items,
                // Another batch if any remain, else open the trending stream.
                nextPage = More(rest, m.trending, m.watched, m.seen + items.map(::key)),
            )
        }

        // The pending fetches are spent; keep pulling the broad trending stream.
        val trending = if (m.trending === TRENDING_START) null else m.trending
        val page = media.trending(trending)
        // Trending items skip mix, so finished videos are filtered here directly. Unlike mix, no
        // kind, short or live filter applies.
        val items = page.items.filter { key(it) !in m.seen && key(it) !in m.watched }
        return Page(
            items = items,
            nextPage = page.nextPage?.let { More(emptyList(), it, m.watched, m.seen + items.map(::key)) },
        )
    }

    /** A page of a topic category, backed by a video search. */
    private suspend fun topicPage(
        category: FeedCategory,
        page: Any?,
    ): Page<MediaItem> {
        // The non-null assertion holds because load only calls this when query is set. The search
        // token is passed back as-is, so later loads with it return here.
        val result = media.search(category.query!!, SearchFilter.VIDEOS, page)
        return Page(result.items.filter { it.kind == ItemKind.VIDEO && !it.isShort }, result.nextPage)
    }

    companion object {
        /** Most-recent history entries used as seeds. */
        private const val SEEDS = 6

        /** Uploads taken per followed channel. */
        private const val CHANNELS = 3

        /** How many of the user's followed channels blend into the first page. */
        private const val SUBSCRIBED = 4

        /** Progress past which a video counts as "watched". */
        private const val WATCHED = 0.9f

        /** Marks a trending stream that hasn't fetched its first page yet. */
        private val TRENDING_START = Any()

        /** Function words that carry no taste signal; dropped before topic-mining. */
        private val STOP =
            (
                "the a an and or of to in on for with at by from is are was be this that it its my your " +
                    "our you me we i official video music lyrics lyric audio hd 4k full song new feat ft vs " +
                    "part episode ep live remix how what why when who best top most first ever day year " +
                    "years time official_video mv shorts short tiktok"
            ).split(' ').toSet()

        /**
         * Falls back to the full URL when no video id can be read, so non-YouTube items still
         * dedupe by URL.
         */
        fun key(item: MediaItem): String = Urls.youtubeVideoId(item.url) ?: item.url

        /**
         * Clamping future timestamps to now keeps clock-skewed entries from always sorting first.
         * distinctBy keeps the newest entry per video id, so replaying one video fills only one
         * seed slot.
         */
        fun seeds(entries: List<PlayHistoryEntry>, now: Long, count: Int = SEEDS): List<PlayHistoryEntry> =
            entries
                // Most-recent first; timestamps in the future count as now.
                .sortedByDescending { it.openedAt.coerceAtMost(now) }
                .distinctBy { Urls.youtubeVideoId(it.pageUrl) }
                .take(count)

        /**
         * The search topics read off the given titles — recurring meaningful
         * words. Only words seen in **two or more** distinct titles count, which
         * cuts one-off noise. Deterministic (most frequent first, then
         * alphabetical).
         */
        fun topics(
            titles: List<String>,
            count: Int = 5,
        ): List<String> {
            // Punctuation other than '#' becomes a space, then a leading '#' is stripped. Words
            // need at least three characters and at least one letter, so "2024" and "ok" are
            // dropped. For example, "Rust tutorial part 1" gives {rust, tutorial}.
            val tagged = titles.map { title ->
                title.lowercase()
                    .replace(Regex("[^\\p{L}\\p{N}#\\s]"), " ")
                    .split(Regex("\\s+"))
                    .map { it.removePrefix("#") }
                    .filter { it.length >= 3 && it !in STOP && it.any(Char::isLetter) }
                    .toSet() // count each word once per title
            }
            // Counting across per-title sets means a word scores once per title. For example, with
            // "Rust tutorial part 1" and "Rust async tutorial", both rust and tutorial reach 2 and
            // come back as [rust, tutorial], while async with 1 is dropped.
            return tagged.flatten()
                .groupingBy { it }.eachCount()
                .filter { it.value >= 2 }
                .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .take(count).map { it.key }
        }

        /**
         * Interleaves the ranked [lists] round-robin, so no single source
         * dominates. Dedupes by video and drops anything already [watched].
         */
        fun mix(
            lists: List<List<MediaItem>>,
            watched: Set<String>,
        ): List<MediaItem> {
            val seen = HashSet<String>()
            val out = ArrayList<MediaItem>()
            // Non-videos, shorts and live items are removed before interleaving, so they never
            // take a turn.
            val iters = lists.map { list -> list.filter { it.kind == ItemKind.VIDEO && !it.isShort && !it.isLive }.iterator() }
            while (iters.any { it.hasNext() }) {
                // Each pass takes one item from every list that still has items. A skipped
                // duplicate still uses that list's turn. For example, [a,b,c] and [x,a] give a, x,
                // b, c.
                for (it in iters) {
                    if (!it.hasNext()) continue
                    val item = it.next()
                    val k = key(item)
                    // HashSet.add returns false on a repeat, so the first occurrence in
                    // round-robin order wins.
                    if (k !in watched && seen.add(k)) out.add(item)
                }
            }
            return out
        }
    }
}
