/*
 * Stand-in artwork for items without a thumbnail: accentFor picks a steady colour for a title (the
 * same title always gets the same colour), and the two placeholder contents fill a thumbnail with
 * a gradient of that colour and a play or music-note glyph.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.talratia.jalriro.core.designsystem.icon.QtIcons

private val placeholderAccents = listOf(
    Color(0xFF1DD8B8), Color(0xFF5AA9FF), Color(0xFFAE94FF), Color(0xFFFF9257),
    Color(0xFFFF7AA8), Color(0xFFB3EE4A), Color(0xFFFFCB52), Color(0xFF39D5E8),
)

/** Placeholder colour for [seed], e.g. an item title; equal seeds give equal colours. */
fun accentFor(seed: String): Color = placeholderAccents[Math.floorMod(seed.hashCode(), placeholderAccents.size)]

/** Diagonal gradient of [accent], from full to half strength. */
private fun placeholderFill(accent: Color) =
    Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.5f)))

/** Video placeholder: [accent] gradient with a play glyph of [iconSize]. */
@Composable
fun ThumbPlaceholderContent(accent: Color, iconSize: Dp) {
    Box(Modifier.fillMaxSize().background(placeholderFill(accent)), contentAlignment = Alignment.Center) {
        Icon(QtIcons.play, null, Modifier.size(iconSize), tint = Color.White.copy(alpha = 0.9f))
    }
}

/** Music placeholder: [accent] gradient with a note glyph of [iconSize], captioned when [labels]. */
@Composable
fun MusicThumbPlaceholderContent(accent: Color, iconSize: Dp, labels: Boolean) {
    Box(Modifier.fillMaxSize().background(placeholderFill(accent)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(QtIcons.musicNote, null, Modifier.size(iconSize), tint = Color.White.copy(alpha = 0.9f))
            if (labels) Text("Music", color = Color.White, style = MaterialTheme.typography.labelSmall)
        }
    }
}
