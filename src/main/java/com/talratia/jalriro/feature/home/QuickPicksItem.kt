/*
 * Draws one rounded card of song rows for a lazy list. The list item calls this object with a row
 * index, which selects a list of positions in songs. Each position becomes a SongRow whose play
 * action reports the position and whose download action reports the MediaItem.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.model.MediaItem

/** Renders one column of quick-pick songs; each row holds indices into [songs]. */
class QuickPicksItem(
    private val items: List<List<Int>>,
    private val columnWidth: Dp,
    private val songs: List<MediaItem>,
    private val onPlay: (Int) -> Unit,
    private val onDownload: (MediaItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, rowIndex: Int) {
        // rowIndex must lie within items, and each stored position must lie within songs, or
        // lookup throws IndexOutOfBoundsException.
        val row = items[rowIndex]
        // The horizontal padding comes before clip, so it spaces cards apart outside the shape.
        // The vertical padding comes after background, so it insets rows inside the card.
        Column(
            modifier = Modifier
                .width(columnWidth)
                .padding(horizontal = 4.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // For a row of [3, 7], songs[3] is drawn above songs[7]. An empty row leaves only the
            // padded card.
            row.forEach { songIndex ->
                SongRow(
                    item = songs[songIndex],
                    onPlay = { onPlay(songIndex) },
                    onDownload = { onDownload(songs[songIndex]) }
                )
            }
        }
    }
}
