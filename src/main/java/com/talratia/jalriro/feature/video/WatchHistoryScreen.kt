/*
 * Shows what the player has played, newest first, from WatchHistoryViewModel. A null list draws
 * nothing below the top bar, an empty list shows a placeholder, and any other list becomes a lazy
 * list of rows with the watched fraction under each thumbnail. A row whose key is a web page opens
 * that page; "Play all" queues every such page and opens the first. Each row can be removed, and
 * the top bar's clear action empties the whole history once confirmed.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.PlayHistoryEntry
import com.talratia.jalriro.core.navigation.VideoQueue
import com.talratia.jalriro.core.ui.ConfirmDialog
import com.talratia.jalriro.core.ui.CornerLabel
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.core.ui.readableWidth
import org.koin.compose.viewmodel.koinViewModel

/** A web-page entry as the item the video page opens; null for local files. */
internal fun PlayHistoryEntry.asItem(): MediaItem? = pageUrl?.let {
    MediaItem(url = it, title = title, thumbnail = thumbnail, uploader = uploader.orEmpty(), durationSec = durationMs / 1000)
}

/** The watch history — re-open, play through or remove what was watched. */
@Composable
fun WatchHistoryScreen(onBack: () -> Unit, onOpen: (MediaItem) -> Unit) {
    val vm: WatchHistoryViewModel = koinViewModel()
    val entries by vm.entries.collectAsStateWithLifecycle()
    var clearing by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        QtTopBar(
            title = "Watch history",
            onBack = onBack,
            subtitle = entries?.takeIf { it.isNotEmpty() }?.let { list ->
                "${list.size} watched"
            },
            actions = {
                if (!entries.isNullOrEmpty()) QtIconButton(QtIcons.delete, "Clear watch history", { clearing = true })
            },
        )
        entries.let { list ->
            when {
                list == null -> Unit
                list.isEmpty() -> EmptyBox(
                    title = "Nothing watched yet",
                    message = "Videos you play show up here",
                    icon = QtIcons.history,
                )
                else -> LazyColumn(Modifier.fillMaxSize().readableWidth(900.dp)) {
                    // Only web pages can be queued; local files are listed but open nowhere.
                    val pages = list.mapNotNull { it.asItem() }
                    if (pages.isNotEmpty()) item(key = "play") {
                        PillButton(
                            "Play all",
                            {
                                VideoQueue.start("Watch history", pages)
                                onOpen(pages.first())
                            },
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            icon = QtIcons.play,
                        )
                    }
                    items(list, key = { it.key }) { e ->
                        HistoryRow(e, onOpen = { e.asItem()?.let(onOpen) }, onRemove = { vm.remove(e.key) })
                    }
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
    if (clearing) {
        ConfirmDialog("Clear watch history?", "Everything you watched is removed from this list.",
            "Clear", onConfirm = { vm.clear() }, onDismiss = { clearing = false })
    }
}

@Composable
private fun HistoryRow(e: PlayHistoryEntry, onOpen: () -> Unit, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().pressable(pressedScale = 0.98f, onClick = onOpen).padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumbnail(e.thumbnail, Modifier.width(148.dp).aspectRatio(16f / 9f), 14) {
            CornerLabel(Format.durationMs(e.durationMs))
            // The watched part as a red bar along the bottom edge.
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.35f))) {
                Box(Modifier.fillMaxWidth(e.progress).height(3.dp).background(Color(0xFFFF0033)))
            }
        }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(e.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val meta = listOfNotNull(e.uploader?.takeIf { it.isNotBlank() }, "${(e.progress * 100).toInt()}% watched")
            Text(meta.joinToString(" • "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        QtIconButton(QtIcons.Close, "Remove from history", onRemove, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
