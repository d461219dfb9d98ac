/*
 * Renders one site as a grid cell: a rounded card that shrinks slightly when pressed, calls onOpen
 * with the site on tap, and shows a brand tile and the name. Sites not marked builtIn also get a
 * small "Remove" label that opens a dropdown of SitesMenuItems. The scope and repository are only
 * passed through to those menu items.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talratia.jalriro.core.data.BrowserRepository
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.model.Site
import com.talratia.jalriro.core.ui.BrandTile

import kotlinx.coroutines.CoroutineScope

// Grid cell for one site; user-added sites get a "Remove" menu.
@Composable
internal fun LazyGridItemScope.SitesPageItemContent(
    index: Int,
    items: List<Site>,
    onOpen: (Site) -> Unit,
    scope: CoroutineScope,
    repo: BrowserRepository,
) {
    // Indexing throws if index is outside items, so callers must pass a valid position in the same
    // list.
    val site = items[index]
    // This flag controls whether the dropdown is open, and it is kept for this cell across
    // recompositions. Both the dropdown and the menu items reset it to false.
    var menu by remember { mutableStateOf(false) }
    // The modifier order matters: clip comes first so the background gets rounded corners, and
    // padding comes after pressable so the padded area is also tappable.
    Column(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .pressable(
                pressedScale = 0.96f,
                onClick = { onOpen(site) },
            )
            .padding(horizontal = 8.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank name falls back to the URL for the tile's label, while the description still
        // gets the raw name.
        BrandTile(
            site.name.ifBlank { site.url },
            size = 52.dp,
            label = site.name,
        )
        // The label stays on one line and is cut with an ellipsis. It can be empty when the name
        // is blank.
        Text(
            text = site.name,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 10.dp),
        )
        // Built-in sites render no Remove control at all.
        if (!site.builtIn) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "Remove",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .pressable(
                            onClick = { menu = true },
                        )
                        .padding(4.dp),
                )
                // The dropdown is placed in the same Row as the label, so it opens next to that
                // label.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Menu items get the dismiss callback so a chosen action can close the menu.
                    SitesMenuItems(scope, repo, site, onDismiss = { menu = false })
                }
            }
        }
    }
}
