/*
 * Draws the rail's brand mark as a white rounded plate around the bundled image, with a
 * brand-tinted shadow and gradient border, and adds a brush-painted title only when expanded; the
 * shadow is applied before the clip so it is not cut off by the rounded shape.
 */
package com.talratia.jalriro.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.localQtExtras

// Logo of the navigation rail, with the app title next to it when the rail is expanded.
@Composable
private fun RailLogo(expanded: Boolean) {
    // ex supplies brandStart for the shadow and border tint and the brand brush for the title, so
    // both follow the theme extras of the enclosing composition.
    val ex = localQtExtras.current
    // The 6 dp start inset applies only when expanded, so in the collapsed rail the 42 dp plate
    // sits flush at the row start.
    Row(
        modifier = Modifier.padding(start = if (expanded) 6.dp else 0.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Brand plate
        Box(
            modifier = Modifier
                .size(42.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(13.dp),
                    ambientColor = ex.brandStart,
                    spotColor = ex.brandStart,
                )
                .clip(RoundedCornerShape(13.dp))
                .background(Color.White)
                .border(1.dp, Brush.verticalGradient(listOf(Color.White, ex.brandStart.copy(alpha = .5f))), RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The 38 dp image leaves a 2 dp white ring per side inside the 42 dp plate, and its 11
            // dp corners match the plate's 13 dp corners inset by that ring.
            Image(
                painter = painterResource("jalriro.png"),
                contentDescription = "N Downloader",
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)),
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 11.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The style copy sets a brush, so the title is painted with the brand gradient
                // rather than a solid color.
                Text(
                    "N Downloader",
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(brush = ex.brand),
                )
            }
        }
    }
}
