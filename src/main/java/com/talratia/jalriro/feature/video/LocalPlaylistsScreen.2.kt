/*
 * Renders one local playlist as a horizontal row that calls onClick when pressed, passing the
 * playlist to Cover and itemCount for the artwork and subtitle, and keeping no state of its own.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.model.LocalPlaylist

// A tappable playlist row: cover, title with item count, and a chevron.
@Composable
fun PlaylistCard(p: LocalPlaylist, onClick: () -> Unit) {
    // pressable is applied before padding, so the press target and its 0.98 scale cover the padded
    // area across the full row width.
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(onClick = onClick, scale = 0.98f)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(p, Modifier.width(120.dp))
        // weight(1f) gives the text column the width left after the fixed 120dp cover and the
        // chevron, so long names are cut at two lines instead of pushing the chevron off screen.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(p.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Subtitle text is built by itemCount from the playlist's count and isMusic flag.
            Text(
                itemCount(p.count, p.isMusic),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A null contentDescription makes accessibility services treat the chevron as decorative.
        Icon(
            QtIcons.chevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
