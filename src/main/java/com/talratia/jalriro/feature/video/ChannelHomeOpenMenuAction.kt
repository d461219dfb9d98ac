/*
 * Pairs a media item with onOpen; invoking it passes that captured item along.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

internal class ChannelHomeOpenMenuAction(
    private val onOpen: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
