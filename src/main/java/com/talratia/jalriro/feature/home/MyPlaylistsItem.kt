/*
 * Renders one saved-playlist card as a lazy list item. The class itself is the item content
 * function: it takes an index and draws the playlist at that position in items. Each call
 * remembers a click handler for the playlist, then lays out a 120dp-wide column with a cover area,
 * the name and a song count. The cover area depends on how many covers the playlist has.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.model.LocalPlaylist

/** One saved playlist card; taps are handed to [actions] with the playlist. */
internal class MyPlaylistsItem(
    private val items: List<LocalPlaylist>,
    private val actions: HomeActions,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must be sized from the same items.
        val p = items[index]
        // Keyed on actions and p, so a new handler is built only when one of them changes;
        // otherwise pressable gets the same object on every recomposition.
        val onClick = remember(actions, p) { MyPlaylistOpenAction(actions, p) }
        Column(
            modifier = Modifier
                .width(120.dp)
                .pressable(scale = 0.95f, onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Clipping before background makes both the fill and any images take the rounded
            // corners.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentAlignment = Alignment.Center,
            ) {
                val covers = p.covers
                // Zero covers gives the icon, one to three give a single image, and four or more
                // give the grid.
                when {
                    covers.isEmpty() -> Icon(
                        imageVector = QtIcons.libraryMusic,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // With two or three covers, only the first is drawn and the rest are ignored.
                    covers.size < 4 -> AsyncImage(
                        model = musicArt(covers.first(), ""),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Four or more covers: a 2x2 grid of the first four.
                    else -> Column(modifier = Modifier.fillMaxSize()) {
                        // The branch only runs with at least four covers, so r * 2 + k (0 and 1 on
                        // top, 2 and 3 below) is always in range. Covers past index 3 are not
                        // shown.
                        for (r in 0 until 2) {
                            // The equal weights split the 120dp box into two 60dp rows, and each
                            // row into two 60dp cells.
                            Row(modifier = Modifier.weight(1f)) {
                                for (k in 0 until 2) {
                                    AsyncImage(
                                        model = musicArt(covers[r * 2 + k], ""),
                                        contentDescription = null,
                                        modifier = Modifier.weight(1f).fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Kept to one line with an ellipsis so long names don't change the card height.
            Text(
                text = p.name,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Only a count of exactly 1 is singular, so 0 reads "0 songs".
            Text(
                text = if (p.count == 1) "1 song" else "${p.count} songs",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
