/*
 * Shows a compact playback bar that reads everything from the player's state flow and redraws
 * whenever it emits. A thin progress line sits above a tappable row. Tapping the row calls onOpen,
 * and the two buttons pass control back to the player through togglePlay and stop.
 */
package com.talratia.jalriro.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.liquidGlass
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.desktop.player.DesktopPlayer
import com.talratia.jalriro.desktop.player.LineProgress

// Compact playback bar: progress line, artwork, title, subtitle and controls.
@Composable
private fun MiniPlayer(player: DesktopPlayer, onOpen: () -> Unit) {
    // collectAsState re-runs this composable on each emission, so every element below reads one
    // consistent snapshot, s.
    val s by player.state.collectAsState()
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .liquidGlass(20.dp, border = true)
    ) {
        Column {
            // Progress is position divided by duration, for example 30000 of 120000 ms gives 0.25.
            // A zero duration shows an empty line rather than dividing by zero.
            LineProgress(if (s.durationMs > 0) s.positionMs.toFloat() / s.durationMs else 0f, Modifier.fillMaxWidth())
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .pressable(pressedScale = 0.99f, onClick = onOpen)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Thumbnail(s.artwork, Modifier.size(76.dp, 44.dp), 10)   // wide, not square
                // weight(1f) gives the text whatever width the thumbnail and buttons leave, so
                // long titles are cut off with an ellipsis instead of pushing the buttons out.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(s.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank subtitle is left out entirely, leaving the title alone in the
                    // column.
                    if (s.subtitle.isNotBlank()) {
                        Text(s.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                }
                // The icon and its label both follow s.playing, so they change only when the state
                // flow emits a new playing value.
                QtIconButton(
                    icon = if (s.playing) QtIcons.pause else QtIcons.play,
                    contentDescription = if (s.playing) "Pause" else "Play",
                    onClick = player::togglePlay,
                )
                QtIconButton(QtIcons.close, "Close", player::stop, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
