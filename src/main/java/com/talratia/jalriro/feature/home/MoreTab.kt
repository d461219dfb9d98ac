/*
 * Renders the home screen's More tab as one scrolling list: a grid of tool shortcuts, two per row,
 * then, on phones only, a list of per-platform how-to cards. Each shortcut holds its title, hint,
 * icon, ARGB color and a lambda; tapping a card hands the HomeActions given to MoreTab to that
 * lambda. Platform cards call openHowTo with the platform's name. Both lists are top-level vals,
 * so the hints that depend on isMobilePlatform are fixed when the file is first loaded, not
 * re-checked on each composition.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.talratia.jalriro.core.common.Platform
import com.talratia.jalriro.core.designsystem.IconTile
import com.talratia.jalriro.core.designsystem.LocalBottomBarHeight
import com.talratia.jalriro.core.designsystem.liquidGlass
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.ui.BrandTile
import com.talratia.jalriro.core.ui.isMobilePlatform
import com.talratia.jalriro.core.ui.readableWidth

/**
 * List order is the display order of the "Where to start" cards; each entry's name, not its title,
 * is what openHowTo receives.
 */
private val morePlatforms = listOf(
    Platform.YOUTUBE,
    Platform.WHATSAPP,
    Platform.TIKTOK,
    Platform.INSTAGRAM,
    Platform.FACEBOOK,
    Platform.TWITTER,
    Platform.DAILYMOTION,
    Platform.VIMEO,
    Platform.BILIBILI,
    Platform.SOUNDCLOUD,
)

/**
 * Colors are ARGB Long literals that become Compose Colors only when drawn. Six entries make three
 * full rows after chunked(2). Each trailing lambda receives the HomeActions passed to MoreTab.
 */
private val shortcuts = listOf(
    Shortcut(
        "Bulk download", "Many links at once", QtIcons.checklist, 0xFFFF8A3D,
    ) { it.openBulk() },
    Shortcut(
        "Subscriptions", "Channels you follow and their new videos", QtIcons.subscriptions, 0xFFFF0033,
    ) { it.openSubscriptions() },
    Shortcut(
        "Video playlists",
        if (isMobilePlatform) "Made on this phone" else "Made in N Downloader", QtIcons.playlistPlay, 0xFF4C8DFF,
    ) { it.openPlaylists(false) },
    Shortcut(
        "Music playlists", "Songs you saved", QtIcons.libraryMusic, 0xFFB65CFF,
    ) { it.openPlaylists(true) },
    Shortcut(
        "Watch history", "Pick up where you left off", QtIcons.history, 0xFF9B6BFF,
    ) { it.openWatchHistory() },
    Shortcut(
        "Browse sites",
        if (isMobilePlatform) "Videos are detected automatically" else "Open a site, copy a video's link, paste it here",
        QtIcons.public, 0xFF2FCB7A,
    ) { it.openSites() },
)

@Composable
fun MoreTab(actions: HomeActions) {
    // The bottom padding adds LocalBottomBarHeight to the usual 16.dp, so the last item can scroll
    // up past the bottom bar's height.
    LazyColumn(
        modifier = Modifier.readableWidth(),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 16.dp + LocalBottomBarHeight.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionHeader("Tools & library", Modifier.padding(horizontal = 4.dp))
        }
        // chunked(2) groups shortcuts into rows. An odd count leaves a final chunk of one; seven
        // shortcuts, for example, give chunk sizes 2, 2, 2, 1, and that last case is handled
        // below.
        items(shortcuts.chunked(2)) { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                pair.forEach { sc ->
                    val tint = Color(sc.color)
                    // weight(1f) splits the row evenly between cards. pressable comes after
                    // liquidGlass and before padding, so the tap area covers the whole glass card,
                    // padding included.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .liquidGlass(22.dp, tint)
                            .pressable(pressedScale = 0.97f) { sc.open(actions) }
                            .padding(16.dp),
                    ) {
                        IconTile(sc.icon, tint = tint, size = 42.dp)
                        Text(
                            sc.title,
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                        // maxLines = 2 caps longer hints, such as the desktop text for Browse
                        // sites.
                        Text(
                            sc.hint,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                        )
                    }
                }
                // An empty weighted Box fills the missing second slot, so a lone card stays half
                // width instead of stretching across the row.
                if (pair.size == 1) Box(Modifier.weight(1f))
            }
        }

        // Per-platform how-to entries are only listed on phones.
        if (isMobilePlatform) {
            item {
                SectionHeader("Where to start", Modifier.padding(horizontal = 4.dp))
            }
            // Tapping a row sends p.name, not the display title p.title, to openHowTo.
            items(morePlatforms) { p ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerLow)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
                            RoundedCornerShape(22.dp),
                        )
                        .pressable(pressedScale = 0.97f) { actions.openHowTo(p.name) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // BrandTile is given only the title string and a size, so the title is all it
                    // has to pick what it shows.
                    BrandTile(p.title, size = 56.dp)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 16.dp),
                    ) {
                        Text(p.title, style = MaterialTheme.typography.titleMedium)
                        Row(
                            modifier = Modifier.padding(top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // RoundedCornerShape(50) is a percent value, so the label's background
                            // is a pill with fully rounded ends.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
                                    .padding(horizontal = 12.dp, vertical = 5.dp),
                            ) {
                                Text(
                                    "How to start",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                    // The content description is null because the chevron only repeats what the
                    // row's tap already does; the whole row is the press target.
                    Icon(
                        QtIcons.chevronRight,
                        null,
                        Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
