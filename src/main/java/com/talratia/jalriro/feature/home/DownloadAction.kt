/*
 * Pairs item with onDownload in a lambda; nothing runs until it is called.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem

private fun invoke(item: MediaItem, onDownload: (MediaItem) -> Unit): () -> Unit = {
    onDownload(item)
}
