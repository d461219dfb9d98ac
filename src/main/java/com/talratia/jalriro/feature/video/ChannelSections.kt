/*
 * Builds the channel page's section UI from a ListPageUi: a tab strip, the Home shelves, a Shorts
 * grid and the About panel. channelHome and shortsGrid extend LazyListScope, so they add items to
 * a lazy list the caller owns instead of composing on their own. ChannelTabs and ChannelAbout are
 * ordinary composables. Nothing here keeps selection or loading state: the caller passes the
 * current section and the data and receives taps back through the callbacks. On Home, tapping a
 * card opens playlists and sends every other kind to the download callback.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.designsystem.LocalQtExtras
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.model.ChannelTab
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.CornerLabel
import com.talratia.jalriro.core.ui.LoadingBox
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.core.ui.subtitle

/** Scrollable tab strip across the channel's sections. */
@Composable
fun ChannelTabs(
    sections: List<ChannelSection>,
    current: ChannelSection?,
    onSelect: (ChannelSection) -> Unit,
) {
    // brand comes from the app's design-system extras rather than the Material color scheme, so
    // the underline can be the brand gradient while the selected label uses a plain colour.
    val cs = MaterialTheme.colorScheme
    val brand = LocalQtExtras.current.brand
    Column(Modifier.fillMaxWidth().background(cs.surface)) {
        LazyRow(contentPadding = PaddingValues(horizontal = 8.dp)) {
            // Items are keyed by label, so every section needs a distinct label, because Compose
            // lazy lists reject duplicate keys. Selection uses equality with current, so a null
            // current highlights no tab.
            val tab = ChannelTabsItemContent(sections, current, onSelect, cs, brand)
            items(
                count = sections.size,
                key = ChannelTabsItemKey({ it.label }, sections),
                contentType = ChannelTabsItemContentType(ChannelTabsDefaultKey, sections),
            ) { index -> tab(this, index) }
        }
        // The divider sits under the scrolling row and spans the full width at half the outline
        // colour's alpha.
        HorizontalDivider(color = cs.outlineVariant.copy(alpha = 0.5f))
    }
}

/**
 * The channel's Home: labelled horizontal shelves, each with a "See all" pill that calls
 * [onSeeAll] with its tab. A placeholder item is shown while [ListPageUi.shelves] is still empty.
 */
fun LazyListScope.channelHome(
    ui: ListPageUi,
    onOpen: (MediaItem) -> Unit,
    onDownload: (MediaItem) -> Unit,
    onSeeAll: (ChannelTab) -> Unit,
) {
    // While there are no shelves, exactly one keyed placeholder item is emitted and no shelf items
    // are added. The early return keeps the two states apart.
    if (ui.shelves.isEmpty()) {
        item("home-loading") { channelHomeLoading() }
        return
    }
    // Each entry destructures into a tab and its items. The key is built from tab.name, so a tab
    // may appear only once in shelves or the keys collide.
    ui.shelves.forEach { (tab, items) ->
        item("shelf-${tab.name}") {
            Column(Modifier.padding(top = 14.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the title take all the leftover width, which pushes the See
                    // all pill to the end of the row. A long title gets squeezed before the pill
                    // does.
                    Text(
                        tab.label,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // Clipping comes before pressable and padding, so the rounded pill shape
                    // covers the padded area that responds to taps.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .pressable(pressedScale = 0.94f) { onSeeAll(tab) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("See all", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                        Icon(
                            QtIcons.chevronRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Cards are keyed by url, so urls must be unique within one shelf.
                    items(
                        count = items.size,
                        key = ChannelHomeItemKey({ it.url }, items),
                        contentType = ChannelHomeItemContentType(ChannelHomeDefaultKey, items),
                    ) { index ->
                        // The index must be below items.size, or this lookup throws.
                        val item = items[index]
                        if (tab == ChannelTab.SHORTS) {
                            val modifier = Modifier.width(132.dp)
                            // Keyed on both the callback and the item, so each action object
                            // survives recomposition and is rebuilt only when either one changes.
                            val open = remember(onOpen, item) { ChannelHomeOpenAction(onOpen, item) }
                            val download = remember(onDownload, item) { ChannelHomeDownloadAction(onDownload, item) }
                            ShortCard(
                                item, modifier, open,
                                download,
                            )
                        } else {
                            // Playlists call onOpen and all other kinds call onDownload, so a
                            // plain video on Home goes straight to download.
                            val open = remember(onOpen, onDownload, item) {
                                if (item.kind == ItemKind.PLAYLIST) ChannelHomeOpenMenuAction(onOpen, item)
                                else ChannelHomeDownloadAction(onDownload, item)
                            }
                            WideCard(item, open)
                        }
                    }
                }
            }
        }
    }
}

/** Stands in for Home's shelves while the tabs' first pages load. */
@Composable
private fun channelHomeLoading() {
    LoadingBox(Modifier.fillMaxWidth().height(200.dp))
}

/** Channel Shorts rendered as a grid of portrait cards, [columns] per row. */
fun LazyListScope.shortsGrid(
    items: List<MediaItem>,
    columns: Int,
    onOpen: (MediaItem) -> Unit,
    onDownload: (MediaItem) -> Unit,
) {
    // Items are split into rows of columns. For example, 7 items with columns = 3 give rows of 3,
    // 3 and 1, and the last row gets two empty cells. chunked needs columns > 0. An empty list
    // yields no rows, and each row is keyed by its first item's url.
    items(items.chunked(columns), key = { row -> row.first().url }) { row ->
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Every card has weight 1f, so the cards in a row share the width equally after the
            // 10dp gaps.
            row.forEach { item ->
                ShortCard(
                    item,
                    modifier = Modifier.weight(1f),
                    onClick = remember(onOpen, item) { ShortsGridOpenAction(onOpen, item) },
                    onDownload = remember(onDownload, item) { ShortsGridDownloadAction(onDownload, item) },
                )
            }
            // Empty cells keep a short last row aligned with the full rows.
            repeat(columns - row.size) { Box(Modifier.weight(1f)) }
        }
    }
}

/**
 * Portrait card: a tap anywhere opens the item, while the nested top-corner button downloads it.
 * The button has its own pressable, so it is a separate tap target inside the card.
 */
@Composable
private fun ShortCard(item: MediaItem, modifier: Modifier, onClick: () -> Unit, onDownload: () -> Unit) {
    Column(modifier.pressable(pressedScale = 0.97f, role = null, onClick = onClick)) {
        // The content block draws over the 9:16 image in the order it is written, so the scrim
        // sits under the title and the download button is on top.
        Thumbnail(item.thumbnail, Modifier.fillMaxWidth().aspectRatio(9f / 16f), 16) {
            // Bottom scrim behind the title and views.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0.55f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.7f),
                    ),
                ),
            )
            // The title and views are anchored bottom-start, which puts them over the dark end of
            // the scrim, where the gradient reaches 0.7 alpha.
            Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
                Text(
                    item.title,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A negative viewCount means the line is left out entirely. A count of zero still
                // shows the line.
                if (item.viewCount >= 0) {
                    Text(
                        Format.views(item.viewCount, item.isLive),
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Quick-download button.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .pressable(pressedScale = 0.85f, onClick = onDownload),
                contentAlignment = Alignment.Center,
            ) {
                // This is the only element in the card with a content description, so
                // accessibility services can name the download button.
                Icon(QtIcons.download, "Download", modifier = Modifier.size(17.dp), tint = Color.White)
            }
        }
    }
}

/** Compact thumbnail + title + meta card; the corner label shows the video count for playlists, otherwise LIVE or the duration. */
@Composable
private fun WideCard(item: MediaItem, onClick: () -> Unit) {
    // Cards have a fixed 232dp width, so a shelf's row scrolls horizontally instead of stretching
    // cards to fit.
    Column(modifier = Modifier.width(232.dp).pressable(pressedScale = 0.97f, role = null, onClick = onClick)) {
        Thumbnail(item.thumbnail, Modifier.fillMaxWidth().aspectRatio(16f / 9f), 14) {
            // For a playlist, the label shows "12 videos" when streamCount is 12, and falls back
            // to "Playlist" when the count is negative. For other kinds, a live item shows a
            // highlighted LIVE, and anything else shows its formatted duration.
            if (item.kind == ItemKind.PLAYLIST) {
                CornerLabel(if (item.streamCount >= 0) "${item.streamCount} videos" else "Playlist")
            } else {
                CornerLabel(
                    if (item.isLive) "LIVE" else Format.duration(item.durationSec),
                    live = item.isLive,
                )
            }
        }
        Text(
            item.title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp),
        )
        // The meta line comes from the shared subtitle helper and is cut to a single line with an
        // ellipsis.
        Text(
            item.subtitle(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * Shows the description, an optional subscriber row and the channel url as a column. The
 * description sits in a SelectionContainer, so its text can be selected.
 */
@Composable
fun ChannelAbout(ui: ListPageUi) {
    val cs = MaterialTheme.colorScheme
    Column(Modifier.padding(16.dp)) {
        Text("Description", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        SelectionContainer {
            // orEmpty turns a null description into an empty string, so both null and blank
            // descriptions show the fallback sentence.
            Text(
                ui.description.orEmpty().ifBlank { "This channel hasn't written a description." },
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // A missing header or a missing count becomes -1, which hides the subscriber row. A count
        // of zero still shows the row.
        val subs = ui.header?.subscriberCount ?: -1
        if (subs >= 0) {
            Row(Modifier.padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(QtIcons.person, null, tint = cs.onSurfaceVariant, modifier = Modifier.size(20.dp))
                Text("${Format.count(subs)} subscribers", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 12.dp))
            }
        }
        // The url row always renders. With a null header its text is empty, but the icon still
        // shows.
        Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(QtIcons.public, null, tint = cs.onSurfaceVariant, modifier = Modifier.size(20.dp))
            Text(
                ui.header?.url.orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
}
