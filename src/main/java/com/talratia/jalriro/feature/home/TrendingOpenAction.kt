/*
 * Zero-argument action that binds one media item to an open callback. Invoking it calls that
 * callback with the stored item.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem

internal class TrendingOpenAction(
    private val onOpen: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
