/*
 * Backs the home screen: it exposes settings and games state, the trending row while its setting
 * is on, decides how links open or download, and runs a paged feed for each category. All feed
 * state lives in one MutableStateFlow. loadFeed replaces it, loadMoreFeed appends to it, and
 * selectCategory resets it before loading. ensureFeed compares the newest playback-history
 * timestamp with madeFrom, which a successful For-you load records, to decide whether a refresh is
 * needed. Each new loadFeed cancels the previous one through loadJob, while page appends run
 * untracked.
 */
package com.talratia.jalriro.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.common.Platform
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.data.FeedCategory
import com.talratia.jalriro.core.data.ForYouFeed
import com.talratia.jalriro.core.data.GamesRepository
import com.talratia.jalriro.core.data.LibraryRepository
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.PlaybackHistoryRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.PromoGames
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val media: MediaRepository,
    library: LibraryRepository,
    private val gamesRepo: GamesRepository,
    settings: SettingsRepository,
    private val forYou: ForYouFeed,
    private val history: PlaybackHistoryRepository,
) : ViewModel() {
    /**
     * Started eagerly so the value is current before any collector subscribes; it reads false
     * until settings first emit.
     */
    val showTrending: StateFlow<Boolean> =
        settings.settings.map { it.showTrending }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** The first page of trending while showTrending is on; empty while it is off or fails. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val trending: StateFlow<List<MediaItem>> = showTrending.mapLatest { on ->
        if (on) runCatching { media.trending().items }.getOrDefault(emptyList()) else emptyList()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Games catalog, as held by the games repository.
    val games: StateFlow<PromoGames> = gamesRepo.games
    /**
     * True for playlists, channels and any Instagram link; the URL is normalized once and reused
     * for both checks.
     */
    fun opensInApp(url: String): Boolean = Urls.normalize(url).let {
        val kind = media.linkKind(it)
        kind == ItemKind.PLAYLIST || kind == ItemKind.CHANNEL || Urls.platformOf(it) == Platform.INSTAGRAM
    }

    /**
     * Can something be downloaded from this URL? Links on a known platform always can.
     * For other (OTHER) links, ask the media repository whether it can extract them;
     * failing that, only a bare media file is allowed.
     */
    fun canDownload(url: String): Boolean {
        val u = Urls.normalize(url)
        if (Urls.platformOf(u) != Platform.OTHER) return true
        // An exception from canExtract counts as false, so the media-file check still decides the
        // result.
        return runCatching { media.canExtract(u) }.getOrDefault(false) || Urls.isMediaFile(u)
    }
    fun refreshGames() = gamesRepo.refreshIfDue()

    // ---- Feed ----
    private val _feed = MutableStateFlow(FeedUi())
    val feed: StateFlow<FeedUi> = _feed
    private val _category = MutableStateFlow(FeedCategory.FOR_YOU)
    val category: StateFlow<FeedCategory> = _category

    /**
     * Newest openedAt seen when For you was last loaded, or 0 if history was empty; null means it
     * never loaded, so ensureFeed will not refresh.
     */
    private var madeFrom: Long? = null
    /**
     * Only loadFeed jobs are tracked here; loadMoreFeed jobs are not cancelled by a reload.
     */
    private var loadJob: Job? = null

    init {
        gamesRepo.refreshIfDue()
    }

    /** First open: load the default feed. On return, reload "For you" only if something new
     *  was watched since it was made. */
    fun ensureFeed() {
        val s = _feed.value
        if (s.items.isEmpty() && !s.loading) {
            loadFeed(refresh = false)
        } else if (_category.value == FeedCategory.FOR_YOU && !s.loading && !s.refreshing) {
            viewModelScope.launch {
                val newest = history.all().maxOfOrNull { it.openedAt }
                // Example: madeFrom is 100 and an item was opened at 150, so the feed reloads with
                // refresh set and keeps its items visible meanwhile. A history cleared since then
                // counts as 0, so the feed falls back as it does with no history.
                if (madeFrom != null && (newest ?: 0L) != madeFrom) loadFeed(refresh = true)
            }
        }
    }

    /** Switch category tabs — fetches that category fresh. */
    fun selectCategory(c: FeedCategory) {
        if (c == _category.value) return
        _category.value = c
        _feed.value = FeedUi()
        loadFeed(refresh = false)
    }

    fun loadFeed(refresh: Boolean) {
        val cat = _category.value
        // With refresh set, the refreshing flag is raised instead of loading, so current items
        // stay on screen.
        _feed.update { it.copy(loading = !refresh, refreshing = refresh, error = null) }
        // Cancelling first stops a slower earlier load, possibly for another category, from
        // overwriting this result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // History is read before the load, so anything watched while loading makes the feed
            // count as stale later.
            val newest = runCatching { history.all().maxOfOrNull { it.openedAt } }.getOrNull()
            runCatching { forYou.load(cat) }
                .onSuccess { p ->
                    // Remember the newest watch the For-you feed was built from, to detect staleness.
                    if (cat == FeedCategory.FOR_YOU) madeFrom = newest ?: 0L
                    // Building a fresh FeedUi also clears loading, refreshing and loadingMore; for
                    // duplicate URLs the first item is kept.
                    _feed.value = FeedUi(
                        items = p.items.distinctBy { it.url },
                        nextPage = p.nextPage,
                    )
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    // Only the flags and error change, so items from before a failed refresh
                    // remain.
                    _feed.update { it.copy(loading = false, refreshing = false, error = e.message ?: "Error") }
                }
        }
    }

    /** Append the next feed page of the current category. */
    fun loadMoreFeed() {
        val s = _feed.value
        // Skips the request when a page is already pending, there is no next page, or a full load
        // is running.
        if (s.loadingMore || s.nextPage == null || s.loading) return
        val cat = _category.value
        _feed.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            // The page token is the one captured in s, not re-read after launching.
            runCatching { forYou.load(cat, s.nextPage) }
                .onSuccess { p ->
                    if (cat == _category.value) _feed.update { cur ->
                        cur.copy(
                            items = (cur.items + p.items).distinctBy { it.url },
                            nextPage = p.nextPage, loadingMore = false,
                        )
                    }
                }
                .onFailure { if (cat == _category.value) _feed.update { cur -> cur.copy(loadingMore = false, nextPage = null) } }
        }
    }
}
