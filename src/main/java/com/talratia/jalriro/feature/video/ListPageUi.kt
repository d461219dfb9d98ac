package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.MediaItem

/**
 * State of a list page: an optional [header] item, [banner] and [description], one [items]
 * stream with its loading and paging state ([next]), plus the channel [sections], the current
 * [section] and the [shelves] of tab rows.
 */
data class ListPageUi(
    val header: MediaItem? = null,
    val banner: String? = null,
    val description: String? = null,
    val items: List<MediaItem> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val next: Any? = null,
    val loadingAll: Boolean = false,
    /** Selectable channel sections. */
    val sections: List<ChannelSection> = emptyList(),
    /** The current channel section, or null when none is selected. */
    val section: ChannelSection? = null,
    /** Rows of items, each under its channel tab. */
    val shelves: List<Pair<ChannelTab, List<MediaItem>>> = emptyList(),
    val tabLoading: Boolean = false,
)
