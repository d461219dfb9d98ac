/*
 * The video page: a VideoPageViewModel per URL loads the details through the MediaRepository, and
 * the page shows the thumbnail, title, channel and description, the download options (each opens
 * the download sheet on this video), the next video of the VideoQueue when the page was opened from
 * one, and the related videos as VideoPageItem rows. Until the details arrive, the route's title
 * and thumbnail stand in.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.common.LoadState
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.VideoDetails
import com.talratia.jalriro.core.navigation.VideoQueue
import com.talratia.jalriro.core.ui.ErrorBox
import com.talratia.jalriro.core.ui.LoadingBox
import com.talratia.jalriro.core.ui.MediaRow
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.core.ui.readableWidth
import com.talratia.jalriro.core.ui.subtitle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** The page of the video at [url]; [title] and [thumbnail] come from the route. */
@Composable
fun VideoPage(
    url: String,
    title: String?,
    thumbnail: String?,
    onBack: () -> Unit,
    onOpen: (MediaItem) -> Unit,
    onOpenChannel: (String) -> Unit,
) {
    val vm: VideoPageViewModel = koinViewModel(key = "video$url") { parametersOf(url) }
    val sheet: DownloadSheetController = koinInject()
    val state by vm.state.collectAsState()
    val details = (state as? LoadState.Success)?.data

    Column(Modifier.fillMaxSize()) {
        QtTopBar(title = details?.item?.title ?: title ?: "Video", onBack = onBack)
        when (val s = state) {
            is LoadState.Error -> ErrorBox(s.message, onRetry = { vm.load(force = true) })
            LoadState.Loading -> {
                Thumbnail(thumbnail, Modifier.readableWidth(900.dp).padding(16.dp).fillMaxWidth().aspectRatio(16f / 9f))
                LoadingBox()
            }
            is LoadState.Success -> VideoPageBody(url, s.data, sheet, onOpen, onOpenChannel)
        }
    }
}

@Composable
private fun VideoPageBody(
    url: String,
    d: VideoDetails,
    sheet: DownloadSheetController,
    onOpen: (MediaItem) -> Unit,
    onOpenChannel: (String) -> Unit,
) {
    val openSheet = remember(sheet, d) { { sheet.open(url, d.item) } }
    val related = remember(d, onOpen, sheet) { VideoPageItem(d.related, onOpen, sheet) }
    // The queue this page was opened from (a local playlist), if it holds this video.
    val position = remember(url) { VideoQueue.position(url) }
    val next = remember(url) { VideoQueue.nextAfter(url) }
    var expanded by remember { mutableStateOf(false) }

    LazyColumn(Modifier.fillMaxSize().readableWidth(900.dp)) {
        item {
            Thumbnail(d.item.thumbnail, Modifier.padding(16.dp).fillMaxWidth().aspectRatio(16f / 9f))
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(d.item.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                val channel = d.channelUrl ?: d.item.uploaderUrl
                Text(
                    d.item.subtitle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 6.dp)
                        .then(if (channel != null) Modifier.pressable(onClick = { onOpenChannel(channel) }) else Modifier),
                )
                PillButton("Download", openSheet, Modifier.padding(vertical = 12.dp), icon = QtIcons.download, enabled = d.options.isNotEmpty())
                // Each option opens the sheet, where the choice is made.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    d.options.forEach { o -> AssistChip(onClick = openSheet, label = { Text(optionLabel(o)) }) }
                }
                if (d.description.isNotBlank()) {
                    Text(
                        d.description,
                        maxLines = if (expanded) Int.MAX_VALUE else 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(vertical = 12.dp).pressable(onClick = { expanded = !expanded }),
                    )
                }
            }
        }
        if (next != null && position != null) {
            item {
                SectionTitle("Up next · ${position.first + 1} of ${position.second} in ${VideoQueue.name}")
                MediaRow(next, { onOpen(next) }, { sheet.open(next) })
            }
        }
        if (d.related.isNotEmpty()) {
            item { SectionTitle("Related") }
            items(d.related.size) { index -> related(this, index) }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp))
}

/** "Fast (360p) · MP4 · 25 KB": the option's title, its container and its size when known. */
private fun optionLabel(o: DownloadOption): String =
    listOf(o.title, o.ext.uppercase(), if (o.totalSize > 0) Format.bytes(o.totalSize) else "")
        .filter { it.isNotBlank() }.joinToString(" · ")
