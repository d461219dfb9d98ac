/*
 * Drives a paged search screen: start sets the query and calls load, which replaces the whole
 * ResultsUi with a loading state and then the first page from MediaRepository.search, while
 * loadMore appends later pages. All screen state lives in one StateFlow.
 */
package com.talratia.jalriro.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.model.SearchFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchResultsViewModel(private val media: MediaRepository) : ViewModel() {
    private val _ui = MutableStateFlow(ResultsUi())
    val ui: StateFlow<ResultsUi> = _ui

    /**
     * Starts empty, so start("") returns at once and never loads.
     */
    private var query = ""

    private var generation = 0

    fun start(q: String) {
        if (q == query) return
        query = q
        // The query must be set first because load reads it.
        load(_ui.value.filter)
    }

    fun load(filter: SearchFilter) {
        // A fresh ResultsUi drops old items, errors and nextPage, so loadMore does nothing until
        // the first page arrives.
        _ui.value = ResultsUi(loading = true, filter = filter)
        val gen = ++generation
        viewModelScope.launch {
            runCatching { media.search(query, filter) }
                .onSuccess { page ->
                    // Only apply if the user hasn't started another search meanwhile.
                    if (gen == generation) {
                        _ui.value = ResultsUi(
                            filter = filter,
                            items = page.items.distinctBy { it.url },
                            loading = false,
                            nextPage = page.nextPage,
                        )
                    }
                }
                .onFailure { e ->
                    if (gen == generation) {
                        _ui.value = ResultsUi(filter = filter, loading = false, error = e.message ?: "Search failed")
                    }
                }
        }
    }

    fun loadMore() {
        val s = _ui.value
        // Allows only one page request at a time.
        if (s.loading || s.loadingMore || s.nextPage == null) return
        _ui.update { it.copy(loadingMore = true) }
        val gen = generation
        // If this request fails, nextPage becomes null, which ends paging.
        viewModelScope.launch {
            runCatching { media.search(query, s.filter, s.nextPage) }
                .onSuccess { page ->
                    if (gen != generation) return@onSuccess
                    _ui.update {
                        // distinctBy keeps the first item for each url.
                        it.copy(
                            items = (it.items + page.items).distinctBy { i -> i.url },
                            nextPage = page.nextPage,
                            loadingMore = false,
                        )
                    }
                }
                .onFailure { if (gen == generation) _ui.update { it.copy(loadingMore = false, nextPage = null) } }
        }
    }
}
