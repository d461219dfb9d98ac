/*
 * Draws the header for one local playlist: a cover, the title, a count-and-duration line, and
 * buttons to play, shuffle or download it. The total duration is worked out from the loaded items
 * on every recomposition. Playback and downloads are passed to the caller's callbacks and never
 * run here. Playback always starts at index 0 of the list it is given.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.LocalPlaylist
import com.talratia.jalriro.core.model.MediaItem

// Header of one local playlist: cover, title, item count and action buttons.
@Composable
private fun LocalPlaylistItem(
    list: LocalPlaylist,
    items: List<MediaItem>,
    onPlay: (LocalPlaylist, List<MediaItem>, Int) -> Unit,
    onDownloadAll: (String, List<String>) -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Music playlists get a narrower cover, 120dp against 168dp.
            Cover(list, Modifier.width(if (list.isMusic) 120.dp else 168.dp))
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(
                    list.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Negative durations count as zero, so they never lower the sum. For example, 200,
                // -5 and 100 give 300.
                val total = items.sumOf { it.durationSec.coerceAtLeast(0) }
                // The count comes from list.count, not items.size, so it can differ from the
                // loaded items. The duration suffix appears only when the total is above zero.
                Text(
                    itemCount(list.count, list.isMusic) +
                        (if (total > 0) " · ${Format.duration(total)}" else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The imported label shows only when the playlist has a non-null source.
                if (list.source != null) {
                    Text(
                        "Imported playlist",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        Row(
            Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The empty check inside the lambda repeats the enabled flag. The call gets the items
            // in their stored order.
            PillButton(
                "Play all", { if (items.isNotEmpty()) onPlay(list, items, 0) }, Modifier.weight(1f),
                icon = QtIcons.play, enabled = items.isNotEmpty(),
            )
            // shuffled() returns a new list, so the stored order stays the same. Index 0 is the
            // first item of the shuffled order.
            PillButton(
                "Shuffle", { if (items.isNotEmpty()) onPlay(list, items.shuffled(), 0) }, Modifier.weight(1f),
                icon = QtIcons.shuffle, enabled = items.isNotEmpty(), secondary = true,
            )
        }
        // The callback gets the playlist name and every item's url, in order.
        PillButton(
            "Download all",
            { onDownloadAll(list.name, items.map { it.url }) },
            Modifier.fillMaxWidth().padding(top = 10.dp),
            icon = QtIcons.download, enabled = items.isNotEmpty(), secondary = true,
        )
    }
}
