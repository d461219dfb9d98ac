/*
 * Renders a local playlist's cover inside a rounded, clipped box whose shape depends on whether
 * the playlist is music. The number of cover URLs picks the layout, and Coil's AsyncImage loads
 * each image by URL.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.LocalPlaylist

// Draws the cover artwork of a local playlist: a placeholder icon when there are no covers,
// one image when there are fewer than four, and a two-by-two grid otherwise.
@Composable
private fun Cover(p: LocalPlaylist, modifier: Modifier) {
    // Clip is applied before background, so this shape rounds both the fill colour and any cropped
    // images drawn inside.
    val shape = RoundedCornerShape(16.dp)
    // Music playlists get a square cover; others use a 1.6:1 aspect ratio
    Box(
        modifier
            .aspectRatio(if (p.isMusic) 1f else 1.6f)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        if (p.covers.isEmpty()) {
            Icon(QtIcons.playlistPlay, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(32.dp))
        } else if (p.covers.size < 4) {
            // With one to three covers, only the first is shown; the rest are ignored.
            AsyncImage(model = p.covers.first(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Column(Modifier.fillMaxSize()) {
                // Each row takes weight 1f, so the two rows split the box height equally.
                for (r in 0 until 2) Row(Modifier.weight(1f)) {
                    // Index r * 2 + k gives 0 and 1 for the top row and 2 and 3 for the bottom, so
                    // covers beyond the fourth are never drawn.
                    for (k in 0 until 2) AsyncImage(
                        model = p.covers[r * 2 + k], contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.weight(1f).fillMaxSize(),
                    )
                }
            }
        }
    }
}
