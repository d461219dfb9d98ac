/*
 * Provides the composables shown while content loads, fails or comes back empty, plus shimmering
 * placeholder skeletons and a paging trigger for lazy lists and grids. ErrorBox and EmptyBox both
 * hand off to MessageBox, which draws a tinted icon circle, a title, an optional message and an
 * optional pill button. The skeletons build card, row and tile outlines from Bone, a clipped box
 * with the shimmer effect applied. The two OnNearEnd extensions watch a scroll state's layout info
 * and call the load-more callback each time the visible end moves to within a buffer of the last
 * item, and again whenever the item count changes while it stays there.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.talratia.jalriro.core.designsystem.LocalQtExtras
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.shimmer
import com.talratia.jalriro.core.designsystem.icon.QtIcons

/* --------------------------------------------------------------------------
 * Shared loading / error / empty states.
 * -------------------------------------------------------------------------- */

@Composable
fun LoadingBox(modifier: Modifier = Modifier.fillMaxSize()) {
    // The default modifier fills all available space, so the spinner sits in the middle of the
    // screen; callers can pass their own modifier to place it inline.
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(36.dp),
            strokeWidth = 3.dp,
        )
    }
}

/**
 * A null onRetry becomes a null action, so the error text appears with no button at all.
 */
@Composable
fun ErrorBox(
    message: String,
    onRetry: (() -> Unit)?,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    MessageBox(
        icon = QtIcons.CloudOff,
        title = "Something went wrong",
        message = message,
        modifier = modifier,
        action = onRetry?.let { "Try again" to it },
    )
}

/**
 * EmptyBox never shows a button, and its default empty message hides the second line of text.
 */
@Composable
fun EmptyBox(
    title: String,
    message: String = "",
    modifier: Modifier = Modifier.fillMaxSize(),
    icon: ImageVector = QtIcons.Inbox,
) {
    MessageBox(icon = icon, title = title, message = message, modifier = modifier, action = null)
}

/**
 * The action arrives as a label and callback pair, and the button icon is always Refresh, whatever
 * the callback does.
 */
@Composable
fun MessageBox(
    icon: ImageVector,
    title: String,
    message: String,
    modifier: Modifier,
    action: Pair<String, () -> Unit>?,
) {
    // The theme's brandStart colour tints the icon and also fills its circular backdrop at 12%
    // alpha.
    val ex = LocalQtExtras.current
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(ex.brandStart.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, tint = ex.brandStart, modifier = Modifier.size(40.dp))
        }
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 18.dp),
        )
        // isNotBlank also skips messages made only of whitespace, so no empty 6dp-padded line is
        // added.
        if (message.isNotBlank()) {
            Text(
                message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        if (action != null) {
            PillButton(action.first, action.second, Modifier.padding(top = 20.dp), QtIcons.Refresh)
        }
    }
}

/** Small spinner for a list footer. */
@Composable
fun LoadingMoreIndicator() {
    // fillMaxWidth keeps the spinner centred across the whole width of the list instead of hugging
    // the start edge.
    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
    }
}

/* --------------------------------------------------------------------------
 * Skeleton loaders, drawn with [shimmer].
 * -------------------------------------------------------------------------- */

@Composable
private fun Bone(modifier: Modifier, corner: Int = 8) {
    // The clip comes before shimmer, so the shimmer paints only inside the rounded shape; corner
    // is read as dp.
    Box(modifier.clip(RoundedCornerShape(corner.dp)).shimmer())
}

/** Video-grid skeleton: [count] rows of cards, as many per row as fit at 340dp each. */
@Composable
fun FeedSkeleton(count: Int = 3) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The available width is divided by 340dp and truncated, with a floor of one; for example,
        // 720dp gives 2 columns and 300dp gives 1.
        val columns = (maxWidth / 340.dp).toInt().coerceAtLeast(1)
        Column(Modifier.fillMaxSize()) {
            repeat(count) {
                Row {
                    repeat(columns) {
                        // weight(1f) shares the row evenly, so each card stretches past 340dp to
                        // take up the leftover width.
                        Column(Modifier.weight(1f).padding(bottom = 18.dp)) {
                            Bone(Modifier.padding(horizontal = 16.dp).fillMaxWidth().aspectRatio(16f / 9f), corner = 20)
                            Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.Top) {
                                // A 38dp bone with a 19dp corner radius is a full circle.
                                Bone(Modifier.size(38.dp), corner = 19)
                                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                                    Bone(Modifier.fillMaxWidth(0.9f).height(14.dp))
                                    Bone(Modifier.padding(top = 8.dp).fillMaxWidth(0.55f).height(12.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Horizontal-card list skeleton. */
@Composable
fun RowsSkeleton(count: Int = 7) {
    Column(Modifier.fillMaxSize().padding(top = 6.dp)) {
        repeat(count) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A fixed 148dp width with a 16:9 ratio gives a thumbnail about 83dp tall.
                Bone(Modifier.width(148.dp).aspectRatio(16f / 9f), corner = 14)
                Column(Modifier.padding(start = 14.dp).weight(1f)) {
                    Bone(Modifier.fillMaxWidth().height(13.dp))
                    Bone(Modifier.padding(top = 7.dp).fillMaxWidth(0.7f).height(13.dp))
                    Bone(Modifier.padding(top = 10.dp).fillMaxWidth(0.45f).height(11.dp))
                }
            }
        }
    }
}

/** Browse-tile shelf skeleton: [sections] title bars over rows of square tiles. */
@Composable
fun TilesSkeleton(sections: Int = 3) {
    Column(Modifier.fillMaxSize()) {
        repeat(sections) {
            Bone(Modifier.padding(start = 20.dp, top = 22.dp, bottom = 12.dp).width(160.dp).height(18.dp))
            // Each section remembers its own scroll state, so its tiles can scroll sideways when
            // the screen is narrower than the row.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The tile count is fixed at three per section and does not depend on width.
                repeat(3) {
                    Column {
                        Bone(Modifier.size(160.dp), corner = 18)
                        Bone(Modifier.padding(top = 10.dp).width(130.dp).height(13.dp))
                    }
                }
            }
        }
    }
}

/** Fires [onLoadMore] when the last visible item is within [buffer] items of the end of the list. */
@Composable
fun LazyListState.OnNearEnd(buffer: Int = 4, onLoadMore: () -> Unit) {
    // rememberUpdatedState lets the effect call the newest callback without restarting when a new
    // lambda is passed on recomposition.
    val current by rememberUpdatedState(onLoadMore)
    // derivedStateOf rereads layoutInfo on every layout pass, but it only notifies readers when
    // the resulting boolean changes.
    val nearEnd by remember {
        derivedStateOf {
            val info = layoutInfo
            // When nothing is visible the result is false, so a list that is empty or not yet laid
            // out never triggers a load.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: return@derivedStateOf false
            // Example: with 20 items and a buffer of 4, the threshold index is 15, so the flag
            // turns true once item 15 or any later item is visible.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 1 - buffer
        }
    }
    // The item count, read the same way, so a page that arrives without pushing the end away
    // (a short page, or one that landed while the first was loading) asks for the next one.
    val total by remember { derivedStateOf { layoutInfo.totalItemsCount } }
    // Because the effect is keyed on nearEnd and total, it reruns only when the flag or the count
    // changes, and calls back only while the end is near; a callback during a load is ignored by
    // the view models, and the count changes again when that load ends.
    LaunchedEffect(nearEnd, total) { if (nearEnd) current() }
}

/** Grid variant of [OnNearEnd]. */
@Composable
fun LazyGridState.OnNearEnd(buffer: Int = 6, onLoadMore: () -> Unit) {
    // The buffer counts items, not rows; in a three-column grid the default of 6 covers two rows.
    val current by rememberUpdatedState(onLoadMore)
    val nearEnd by remember {
        derivedStateOf {
            val info = layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: return@derivedStateOf false
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 1 - buffer
        }
    }
    val total by remember { derivedStateOf { layoutInfo.totalItemsCount } }
    // As in the list version, the callback fires when nearEnd turns true or the count changes
    // while it is true, not on every scroll while it stays true.
    LaunchedEffect(nearEnd, total) { if (nearEnd) current() }
}
