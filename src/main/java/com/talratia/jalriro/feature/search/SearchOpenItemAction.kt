/*
 * Binds one media item to an open callback, giving a no-argument click handler.
 */
package com.talratia.jalriro.feature.search

import com.talratia.jalriro.core.model.MediaItem

internal class SearchOpenItemAction(
    private val onOpen: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
