/*
 * Drives a search screen: typed text yields debounced suggestions, while committed searches put
 * results, paging cursor, loading and error into one UI state flow. A search saves the query to
 * history, cancels any request held in the shared job, and replaces the state. Filter changes
 * rerun the last query, and loadMore appends the next page. Failures become empty suggestions or
 * error state rather than exceptions.
 */
package com.talratia.jalriro.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.data.SearchHistoryRepository
import com.talratia.jalriro.core.model.SearchFilter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State + logic for YouTube search. [typed] feeds [suggestions]; [ui] holds the
 * committed results.
 */
class YouTubeSearchViewModel(
    private val media: MediaRepository,
    private val history: SearchHistoryRepository,
) : ViewModel() {
    val typed = MutableStateFlow("")

    val recent: StateFlow<List<String>> = history.recent
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Suggestions for [typed], debounced so each keystroke doesn't fire a request. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val suggestions: StateFlow<List<String>> = typed
        .debounce(200)
        .distinctUntilChanged()
        .mapLatest { q -> if (q.isBlank()) emptyList() else runCatching { media.suggestions(q) }.getOrElse { emptyList() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _ui = MutableStateFlow(YtSearchUi())
    val ui: StateFlow<YtSearchUi> = _ui

    /**
     * Holds the latest search or page load, so a new search or clear can cancel it.
     */
    private var job: Job? = null

    fun search(query: String, filter: SearchFilter = _ui.value.filter) {
        val q = query.trim()
        // Blank or whitespace-only input changes nothing, not even history.
        if (q.isEmpty()) return
        // Writing the trimmed query back syncs the text field and feeds suggestions after the
        // debounce.
        typed.value = q
        // History is saved in its own coroutine, so cancelling job never drops it.
        viewModelScope.launch { history.add(q) }
        job?.cancel()
        // A fresh state drops old items and nextPage, so results of two queries never mix.
        _ui.value = YtSearchUi(query = q, filter = filter, loading = true)
        job = viewModelScope.launch {
            runCatching { media.search(q, filter) }
                .onSuccess { page ->
                    _ui.value = YtSearchUi(
                        query = q,
                        filter = filter,
                        items = page.items.distinctBy { it.url },
                        nextPage = page.nextPage,
                    )
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    _ui.value = YtSearchUi(query = q, filter = filter, error = it.message ?: "Search failed")
                }
        }
    }

    fun setFilter(filter: SearchFilter) {
        val q = _ui.value.query ?: return
        // Nothing runs before a query is committed, or when the filter is unchanged.
        if (filter != _ui.value.filter) search(q, filter)
    }

    fun loadMore() {
        val s = _ui.value
        val q = s.query ?: return
        // No page fetch during the first search, during another page fetch, or after the last
        // page.
        if (s.loading || s.loadingMore || s.nextPage == null) return
        _ui.update { it.copy(loadingMore = true) }
        // reuse job — cancelled by a new search; previous page load isn't joined
        job = viewModelScope.launch {
            // Uses the snapshot s, so the filter and cursor are those seen at call time; a failure
            // sets nextPage to null, which stops later loadMore calls.
            runCatching { media.search(q, s.filter, s.nextPage) }
                .onSuccess { page ->
                    _ui.update {
                        // Keeps the first item per url, so existing a,b plus page b,c gives a,b,c.
                        it.copy(
                            items = (it.items + page.items).distinctBy { i -> i.url },
                            nextPage = page.nextPage,
                            loadingMore = false,
                        )
                    }
                }
                .onFailure { _ui.update { it.copy(loadingMore = false, nextPage = null) } }
        }
    }

    /** Clears both the committed results and the typed text. */
    fun clear() {
        // Cancelling first stops a late response from overwriting the reset state.
        job?.cancel()
        typed.value = ""
        _ui.value = YtSearchUi()
    }

    /** Remove one recent search. */
    fun forget(q: String) = viewModelScope.launch { history.remove(q) }
}
