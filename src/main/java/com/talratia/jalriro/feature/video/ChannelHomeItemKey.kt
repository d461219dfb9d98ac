/*
 * Looks up the media item at an index and returns the key function's result for it.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

class ChannelHomeItemKey(
    private val key: (MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
