/*
 * Draws one site link in a lazy list as a rounded row: it takes the label and URL pair at the
 * given index and hands the URL to the callback on click.
 */
package com.talratia.jalriro.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.ui.BrandTile

// Pill linking out to a site (label to URL); a small open-in-new icon signals that it leaves the app.
@Composable
fun LazyItemScope.resultItem(items: List<Pair<String, String>>, index: Int, onOpenUrl: (String) -> Unit) {
  // An index outside items throws; first feeds the tile and the label, and second is used only for
  // the click.
  val (first, second) = items[index]
  // Keyed on the callback and the URL, so recomposition reuses the same lambda until either one
  // changes.
  val onClick = remember(onOpenUrl, second) { { onOpenUrl(second) } }
  Row(
    modifier = Modifier
      .height(36.dp)
      .clip(RoundedCornerShape(percent = 50))
      .background(MaterialTheme.colorScheme.surfaceContainerHigh)
      .pressable(pressedScale = 0.94f, onClick = onClick)
      .padding(start = 5.dp, end = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    BrandTile(nameOrUrl = first, size = 26.dp)
    Text(text = first, modifier = Modifier.padding(start = 7.dp), style = MaterialTheme.typography.labelLarge)
    // With a null content description the icon carries no spoken text, so the text label alone
    // names the link.
    Icon(imageVector = QtIcons.OpenInNew, contentDescription = null, modifier = Modifier.padding(start = 4.dp).size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
