/*
 * Click handler that reads songs[index] only when invoked, so the index must still be in range at
 * click time.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem

internal class QuickPicksDownloadAction(private val onDownload: Function1<MediaItem, Unit>, private val songs: List<MediaItem>, private val index: Int) : Function0<Unit> {
    override fun invoke() = onDownload(songs[index])
}
