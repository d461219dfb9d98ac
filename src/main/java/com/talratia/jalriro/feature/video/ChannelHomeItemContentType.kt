/*
 * Looks up the media item at an index and returns its content type, which may be null.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

class ChannelHomeItemContentType(
    private val contentType: (MediaItem) -> Any?,
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
