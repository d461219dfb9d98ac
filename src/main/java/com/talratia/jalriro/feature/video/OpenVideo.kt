/*
 * Binds one media item to onOpen, giving a no-argument callback that opens it.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

internal class OpenVideo(
    private val onOpen: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
