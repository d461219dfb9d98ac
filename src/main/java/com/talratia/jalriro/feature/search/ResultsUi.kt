/*
 * Immutable snapshot of a search results list: active filter, loaded items, loading flags, error
 * text and an untyped next-page value.
 */
package com.talratia.jalriro.feature.search

import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.SearchFilter

/**
 * Defaults describe a first load in progress with the ALL filter and no items.
 */
data class ResultsUi(
    val filter: SearchFilter = SearchFilter.ALL,
    val items: List<MediaItem> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val nextPage: Any? = null,
)
