/*
 * Binds one media item to an open callback as a no-argument action that calls onOpen with it.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

internal class ShortsGridOpenAction(
    private val onOpen: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
