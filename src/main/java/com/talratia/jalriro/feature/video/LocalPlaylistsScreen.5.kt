/*
 * Renders one entry of a local playlist as a tappable row and formats item counts for either songs
 * or videos. EntryRow lays out a thumbnail, a title and uploader column, and a remove button, with
 * the music flag choosing thumbnail size and placeholder style. itemCount uses the same flag to
 * pick its noun.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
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
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.model.LocalPlaylistEntry
import com.talratia.jalriro.core.ui.Thumbnail

@Composable
private fun EntryRow(e: LocalPlaylistEntry, music: Boolean, onClick: () -> Unit, onRemove: () -> Unit) {
    // The whole row is pressable and shrinks slightly when pressed, so tapping anywhere except the
    // close button calls onClick.
    Row(
        Modifier.fillMaxWidth().pressable(pressedScale = 0.98f, interactionSource = null, onClick = onClick).padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val th = e.item.thumbnail
        // Music entries get a square thumbnail, videos a 16:9 one.
        Thumbnail(
            th,
            Modifier.width(if (music) 56.dp else 128.dp)
                .aspectRatio(if (music) 1f else 16f / 9f),
            12,
            placeholder = {
                val accent = accentFor(e.item.title)
                if (music) MusicThumbPlaceholderContent(accent, iconSize = 18.dp, labels = false)
                else ThumbPlaceholderContent(accent, iconSize = 22.dp)
            },
        )
        // Weight 1f gives the text column all width left after the thumbnail, keeping the close
        // button pinned at the end.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(e.item.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank uploader adds no second line, so the title stands alone.
            if (e.item.uploader.isNotBlank())
                Text(e.item.uploader, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // Calls onRemove, a separate callback from the row's onClick.
        QtIconButton(QtIcons.Close, "Remove from playlist", onRemove, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Zero counts as plural: itemCount(1, true) gives "1 song", itemCount(0, false) gives "0 videos".
 */
fun itemCount(n: Int, music: Boolean): String =
    "$n " + if (music) if (n == 1) "song" else "songs" else if (n == 1) "video" else "videos"
