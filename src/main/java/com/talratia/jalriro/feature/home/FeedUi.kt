package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem

/** UI state for a paged media feed. */
data class FeedUi(
    val items: List<MediaItem> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val nextPage: Any? = null,
)
