/*
 * Binds one media item to the open callback as a zero-argument click handler.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

internal class ChannelHomeOpenAction(
    private val onOpen: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
