package com.talratia.jalriro.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.SearchFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The Music tab: per-mood shelves, cached per mood. */
class MusicViewModel(private val media: MediaRepository) : ViewModel() {

    private val _ui = MutableStateFlow(MusicUiState())
    val ui: StateFlow<MusicUiState> = _ui

    /**
     * Shelves keyed by mood index. Only non-empty results are stored, so a mood that failed to
     * load is fetched again when it is next selected.
     */
    private val cache = mutableMapOf<Int, List<MusicShelf>>()
    /**
     * Each select cancels this job first, so a slow load for an earlier mood cannot overwrite the
     * state of a later selection.
     */
    private var job: Job? = null

    /**
     * Starts a load only when nothing is shown and nothing is loading. After a failed load,
     * shelves stay empty and loading is false, so the next call retries the same mood.
     */
    fun ensure() {
        if (_ui.value.shelves.isEmpty() && !_ui.value.loading) select(_ui.value.mood)
    }

    fun select(mood: Int, refresh: Boolean = false) {
        job?.cancel()
        // Dropping the entry makes the lookup below miss, which forces a network load.
        if (refresh) cache.remove(mood)
        val cached = cache[mood]
        if (cached != null) {
            _ui.value = MusicUiState(mood = mood, shelves = cached)
            return
        }
        // A refresh keeps the current shelves on screen and sets refreshing. A first load clears
        // the shelves and sets loading instead.
        _ui.update {
            MusicUiState(
                mood = mood,
                shelves = if (refresh) it.shelves else emptyList(),
                loading = !refresh,
                refreshing = refresh,
            )
        }
        job = viewModelScope.launch {
            // Waits for every shelf query. A failed search becomes null through runCatching and is
            // dropped by filterNotNull, so one bad query never empties the other shelves.
            val songShelves = coroutineScope {
                // Artist shelves are skipped here because withArtists builds them afterwards from
                // these results.
                moods[mood].shelves.filter { it.third != ShelfStyle.ARTISTS }.map { (title, query, style) ->
                    async {
                        val filter = when (style) {
                            ShelfStyle.PLAYLISTS -> SearchFilter.PLAYLISTS
                            ShelfStyle.ARTISTS -> SearchFilter.MUSIC_ARTISTS
                            else -> SearchFilter.MUSIC
                        }
                        // Song shelves keep only non-live videos of at most 600 seconds.
                        // Quick-pick and speed-dial shelves are capped at 17 items and the others
                        // at 12. A shelf with no items becomes null.
                        runCatching { media.search(query, filter).items }.getOrNull()
                            ?.filter {
                                when (style) {
                                    ShelfStyle.PLAYLISTS -> it.kind == ItemKind.PLAYLIST
                                    ShelfStyle.ARTISTS -> it.kind == ItemKind.CHANNEL
                                    else -> it.kind == ItemKind.VIDEO && !it.isLive && it.durationSec <= 600
                                }
                            }
                            ?.map { it.copy(thumbnail = musicArt(it.thumbnail, it.url)) }
                            ?.take(if (style == ShelfStyle.QUICK_PICKS || style == ShelfStyle.SPEED_DIAL) 17 else 12)
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { MusicShelf(title, it, style) }
                    }
                }.awaitAll().filterNotNull()
            }
            // Artist names are taken from the loaded song shelves and each one is
            // resolved to an actual channel via the artists search filter.
            val shelves = withArtists(mood, songShelves)
            // Only non-empty results are cached, so failures retry.
            if (shelves.isNotEmpty()) cache[mood] = shelves
            // A fresh state clears loading and refreshing. The error message is set only when no
            // shelf loaded.
            _ui.value = MusicUiState(
                mood = mood,
                shelves = shelves,
                error = if (shelves.isEmpty()) "Couldn't load music. Check your connection." else null,
            )
        }
    }

    private suspend fun withArtists(mood: Int, songShelves: List<MusicShelf>): List<MusicShelf> {
        // A mood whose layout has no artists shelf gets its song shelves back unchanged.
        val shelfDef = moods[mood].shelves.firstOrNull { it.third == ShelfStyle.ARTISTS }
            ?: return songShelves
        // Credits are cut to the first name: "Alpha & Beta - Topic" becomes "Alpha". Names are
        // dropped if they contain generic words or a four-digit run, or fall outside 2 to 40
        // characters. The rest are deduplicated case-insensitively, and at most 10 are looked up.
        val channels = songShelves
            .filter { it.style != ShelfStyle.PLAYLISTS }
            .flatMap { it.items }
            .map { it.uploader.removeSuffix(" - Topic").substringBefore(",").substringBefore(" & ").substringBefore(" x ").trim() }
            .filter { it.length in 2..40 && !it.contains(Regex("""(?i)\b(top|hits?|songs?|playlists?|music|mix|lofi|official|records?|vevo)\b|\d{4}""")) }
            .distinctBy { it.lowercase() }
            .take(10)
        // A name counts only when the search returns a channel whose title matches it exactly,
        // ignoring case. Channels are deduplicated by url.
        val artists = coroutineScope {
            channels.map { name ->
                async {
                    runCatching { media.search(name, SearchFilter.MUSIC_ARTISTS).items }.getOrNull()
                        ?.firstOrNull { it.kind == ItemKind.CHANNEL && it.title.equals(name, ignoreCase = true) }
                        ?.let { it.copy(thumbnail = musicArt(it.thumbnail, it.url)) }
                }
            }.awaitAll().filterNotNull().distinctBy { it.url }
        }
        // With fewer than three resolved artists, no artist shelf is added.
        if (artists.size < 3) return songShelves
        val shelf = MusicShelf(shelfDef.first, artists, ShelfStyle.ARTISTS)
        // Insert after the loaded shelves that precede the artists shelf in the mood layout.
        val anchors = moods[mood].shelves.takeWhile { it.third != ShelfStyle.ARTISTS }
        // Suppose the layout is [A, B, ARTISTS, C] and B failed to load, leaving [A, C]. Only A is
        // loaded among the anchors, so insertAt is 1 and the result is [A, artists, C].
        val insertAt = anchors.count { m -> songShelves.any { it.title == m.first } }
        return songShelves.toMutableList().apply { add(insertAt, shelf) }
    }
}
