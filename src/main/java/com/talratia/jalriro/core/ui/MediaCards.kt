/*
 * Composables that draw a MediaItem as a full-width feed card (VideoFeedCard), a compact row
 * (MediaRow) or a square grid tile (MediaTile). All three build on the same parts: Thumbnail takes
 * an overlay lambda, which places CornerLabel and WatchedBar in its BoxScope. Avatar draws channel
 * images, and subtitle() builds the grey metadata line. WatchedBar reads LocalWatchProgress, so a
 * screen must provide that map above these cards. Otherwise the default empty map applies and no
 * progress bar appears.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.ItemKind
import com.talratia.jalriro.core.model.MediaItem

/** Rounded, tonal thumbnail with a coil image, optional overlaid content and a placeholder under it. */
@Composable
fun Thumbnail(
    url: String?,
    modifier: Modifier = Modifier,
    corner: Int = 14,
    placeholder: @Composable BoxScope.() -> Unit = {},
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // Clipping comes before background, so both the tonal fill and the image keep the rounded
    // corners. The fill stays visible wherever the image has not drawn.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(corner.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        // The placeholder lies under the image, so it shows while there is no url, while the image
        // loads and when it fails.
        placeholder()
        // Crop fills whatever aspect ratio the caller's modifier sets, cutting off the image's
        // excess edges rather than letterboxing.
        AsyncImage(url, contentDescription = null, modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop)
        // The overlay is drawn after the image, so it lies on top. Its BoxScope receiver lets it
        // call align.
        overlay()
    }
}

/** Small badge in a thumbnail's corner (duration / LIVE). */
@Composable
fun BoxScope.CornerLabel(text: String, modifier: Modifier = Modifier, live: Boolean = false) {
    // A blank label draws nothing, so an empty duration string leaves no empty pill.
    if (text.isBlank()) return
    // The first padding insets the pill from the thumbnail corner. Clip and background then shape
    // the pill, and the second padding spaces the text inside it.
    Row(
        modifier
            .align(Alignment.BottomEnd)
            .padding(7.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (live) Color(0xFFE5243B) else Color.Black.copy(alpha = 0.72f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (live) {
            // Only live labels get the small white dot before the text.
            Box(Modifier.size(6.dp).clip(CircleShape).background(Color.White))
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

/** Circular channel avatar with a person-icon placeholder. [size] in dp. */
@Composable
fun Avatar(url: String?, size: Int = 36, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center,
    ) {
        // With no url, a person icon at 55% of the avatar size is shown instead, e.g. a size of 36
        // gives an icon of 19.8dp.
        if (url == null) {
            Icon(QtIcons.person, null,
                Modifier.size((size * 0.55f).dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            AsyncImage(url, contentDescription = null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
        }
    }
}

/** Joined metadata line for an item: "Uploader • 1.2M views • date". */
fun MediaItem.subtitle(): String {
    // The when is exhaustive over ItemKind, so a new kind needs its own branch here. A negative
    // count is treated as unknown and becomes an empty part.
    val parts = when (kind) {
        // Channels list no uploader, only subscriber and video counts.
        ItemKind.CHANNEL -> listOf(if (subscriberCount >= 0) "${Format.count(subscriberCount)} subscribers" else "",
            if (streamCount >= 0) "$streamCount videos" else "")
        ItemKind.PLAYLIST -> listOf(uploader, if (streamCount >= 0) "$streamCount videos" else "")
        ItemKind.VIDEO -> listOf(uploader, Format.views(viewCount, isLive), uploadDate.orEmpty())
    }
    // Blank parts are dropped before joining so separators never double. For example, parts "Ann",
    // "" and "2 days ago" give "Ann • 2 days ago".
    return parts.filter { it.isNotBlank() }.joinToString(" • ")
}

/** Accent-tinted download action. */
@Composable
fun DownloadIconButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The primary colour tints the icon, and a 12% alpha of it fills the 40dp circle.
    QtIconButton(
        QtIcons.download, "Download", onClick, modifier,
        tint = MaterialTheme.colorScheme.primary,
        background = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
        size = 40.dp, iconSize = 21.dp,
    )
}

/** Watched fraction per YouTube video id. */
val LocalWatchProgress: ProvidableCompositionLocal<Map<String, Float>> = staticCompositionLocalOf { emptyMap() }

/** Watch-progress bar along a card's bottom edge: red fill over a dim white track. */
@Composable
fun BoxScope.WatchedBar(url: String) {
    // Progress is looked up by the id taken from the url, not by the url itself. A url that yields
    // no id shows no bar.
    val id = Urls.youtubeVideoId(url)
    val progress = if (id != null) LocalWatchProgress.current[id] else null
    // A missing entry or progress under 2% hides the bar entirely, so barely started videos stay
    // unmarked.
    if (progress == null || progress < 0.02f) return
    // The outer box is the full-width track. The inner box fills the progress fraction of it, e.g.
    // 0.4 covers 40% of the width from the left.
    Box(
        Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .height(3.dp)
            .background(Color.White.copy(alpha = 0.35f)),
    ) { Box(Modifier.fillMaxWidth(progress).height(3.dp).background(Color(0xFFFF0033))) }
}

/** Full-width video card with a 16:9 thumbnail, channel avatar and a download action. */
@Composable
fun VideoFeedCard(
    item: MediaItem,
    onClick: () -> Unit,
    onDownload: () -> Unit,
    onChannel: (() -> Unit)? = null,
) {
    // Padding comes after pressable, so the bottom gap lies inside the pressed and scaled area.
    Column(Modifier.fillMaxWidth().pressable(scale = 0.985f, onClick = onClick).padding(bottom = 18.dp)) {
        // Padding comes before fillMaxWidth, so the thumbnail is inset 16dp on each side. Its
        // height follows from the 16:9 ratio of the remaining width.
        Thumbnail(item.thumbnail, Modifier.padding(horizontal = 16.dp).fillMaxWidth().aspectRatio(16f / 9f),
            corner = 20) {
            // Live items replace the duration with "LIVE" and the live styling.
            CornerLabel(if (item.isLive) "LIVE" else Format.duration(item.durationSec), live = item.isLive)
            WatchedBar(item.url)
        }
        Row(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp), verticalAlignment = Alignment.Top) {
            // The avatar gets its own press handler only when onChannel is given; otherwise it
            // gets a plain Modifier.
            Avatar(item.uploaderAvatar, 38,
                Modifier.then(if (onChannel != null) Modifier.pressable(scale = 0.9f, onClick = onChannel) else Modifier))
            // weight(1f) gives the title and subtitle all the width left between the avatar and
            // the download button.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                Text(item.subtitle(), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            }
            DownloadIconButton(onDownload)
        }
    }
}

/** Compact horizontal row: 16:9 thumbnail on the left, metadata on the right. */
@Composable
fun MediaRow(
    item: MediaItem,
    onClick: () -> Unit,
    onDownload: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth().pressable(scale = 0.98f, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A channel shows a round avatar centred in the same 148dp slot that thumbnails use, so
        // the text column lines up across mixed rows.
        if (item.kind == ItemKind.CHANNEL) {
            Box(Modifier.width(148.dp), contentAlignment = Alignment.Center) { Avatar(item.thumbnail, 76) }
        } else {
            Thumbnail(item.thumbnail, Modifier.width(148.dp).aspectRatio(16f / 9f), corner = 14) {
                // Playlists get the gradient and count overlay. Every other non-channel item gets
                // the duration label and watch bar.
                if (item.kind == ItemKind.PLAYLIST) {
                    // Playlist: gradient fade on the right with the queue icon and the video count.
                    Box(Modifier.align(Alignment.CenterEnd).fillMaxWidth(0.38f).height(200.dp)
                        .background(Brush.horizontalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f)))),
                        contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(QtIcons.playlistPlay, null, Modifier.size(20.dp), tint = Color.White)
                            // The count is omitted when it is negative, leaving only the icon.
                            if (item.streamCount >= 0) {
                                Text(item.streamCount.toString(), color = Color.White,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                } else {
                    CornerLabel(if (item.isLive) "LIVE" else Format.duration(item.durationSec), live = item.isLive)
                    WatchedBar(item.url)
                }
            }
        }
        // The subtitle here may use two lines, unlike the single line in the feed card and the
        // tile.
        Column(Modifier.weight(1f).padding(start = 14.dp, end = 4.dp)) {
            Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium)
            Text(item.subtitle(), maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        }
        // Download shows only for non-live videos that have a callback. Channels, playlists and
        // live streams fall through to the More button.
        val showDownload = onDownload != null && item.kind == ItemKind.VIDEO && !item.isLive
        // The !! relies on the null check in showDownload. When neither button applies, the row
        // ends with the text column.
        if (showDownload) DownloadIconButton(onDownload!!)
        else if (onMore != null) QtIconButton(QtIcons.moreVert, "More", onMore,
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Square grid tile. */
@Composable
fun MediaTile(item: MediaItem, onClick: () -> Unit, onDownload: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then a fixed 160dp width, so tiles keep one width in a
    // grid.
    Column(modifier = modifier.width(160.dp).pressable(scale = 0.96f, onClick = onClick)) {
        // aspectRatio(1f) makes the thumbnail square, and 18 is its corner radius in dp.
        Thumbnail(item.thumbnail, Modifier.fillMaxWidth().aspectRatio(1f), 18) {
            // Bottom scrim so the overlays stay readable.
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.45f)))))
            // Playlists show the queue icon at the bottom left. Every other item gets the duration
            // label at the bottom right.
            if (item.kind == ItemKind.PLAYLIST) {
                Icon(QtIcons.playlistPlay, contentDescription = null,
                    Modifier.align(Alignment.BottomStart).padding(8.dp).size(22.dp), tint = Color.White)
            } else CornerLabel(Format.duration(item.durationSec))
            // The download button sits top right with its own press handler and appears for every
            // kind of item.
            Box(
                Modifier.align(Alignment.TopEnd).padding(6.dp).size(34.dp)
                    .clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                    .pressable(scale = 0.85f, onClick = onDownload),
                contentAlignment = Alignment.Center,
            ) { Icon(QtIcons.download, "Download", Modifier.size(18.dp), tint = Color.White) }
        }
        // The title sits 10dp below the thumbnail and is cut after two lines.
        Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 10.dp))
        // The metadata line comes from subtitle() and is cut to one line.
        Text(item.subtitle(), maxLines = 1, overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
    }
}
