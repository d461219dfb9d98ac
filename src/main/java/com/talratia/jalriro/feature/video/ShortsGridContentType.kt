/*
 * Returns null for every media item, as a content-type function for lazy grid items.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

// Every shorts grid item shares the same (null) content type.
object ShortsGridContentType : (MediaItem) -> Any? {
    override fun invoke(item: MediaItem): Any? = null
}
