/*
 * Shows the desktop downloads library, reading the task list from LibraryRepository and live
 * speeds from DownloadManager as Compose state. The list is filtered by the selected chip, sorted,
 * and laid out as cards in an adaptive grid. Card actions go back to the manager (pause, resume,
 * delete), to DesktopPlayer for local playback, or to the OS file manager. statusLine builds each
 * card's subtitle from its status. openInFileManager tries AWT Desktop first, then D-Bus, then
 * xdg-open.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.common.DownloadErrors
import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.data.LibraryRepository
import com.talratia.jalriro.core.designsystem.Badge
import com.talratia.jalriro.core.designsystem.QtChip
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.liquidGlass
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.DownloadTask
import com.talratia.jalriro.core.ui.CornerLabel
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.rememberToaster
import com.talratia.jalriro.core.ui.show
import com.talratia.jalriro.desktop.player.DesktopPlayer
import org.koin.compose.koinInject
import java.awt.Desktop
import java.io.File

/**
 * Each emission from the repository or the speed map recomposes the header, chips and grid. With
 * onBack, the header is a plain top bar. Without it, the header is "Library" with bulk actions.
 * onOpenSource receives a task's source URL.
 */
@Composable
fun DownloadsScreen(onPlay: () -> Unit, onOpenSource: (String) -> Unit, onBack: (() -> Unit)? = null) {
    val library = koinInject<LibraryRepository>()
    val manager = koinInject<DownloadManager>()
    val player = koinInject<DesktopPlayer>()
    val scope = rememberCoroutineScope()
    val toast = rememberToaster()
    val all by library.downloads.collectAsState(initial = emptyList())
    val speeds by manager.speeds.collectAsState()
    // This is held with remember only, so it resets to ALL when the screen leaves composition.
    var filter by remember { mutableStateOf(Filter.ALL) }

    // Vault entries never appear here, whatever chip is selected. VIDEO and MUSIC match only
    // completed downloads, while ACTIVE also keeps paused ones. A paused video therefore shows
    // under ALL and ACTIVE but not under VIDEO.
    val tasks = all.filter { !it.inVault }
        .filter { t ->
            when (filter) {
                Filter.ALL -> true
                Filter.VIDEO -> t.type == ContentType.VIDEO && t.status == DownloadStatus.COMPLETED
                Filter.MUSIC -> t.type == ContentType.AUDIO && t.status == DownloadStatus.COMPLETED
                Filter.ACTIVE -> t.status.isActive || t.status == DownloadStatus.PAUSED
                Filter.FAILED -> t.status == DownloadStatus.FAILED
            }
        }
        .sortedWith(compareByDescending<DownloadTask> { it.status != DownloadStatus.COMPLETED }
            .thenByDescending { it.createdAt })

    Column(Modifier.fillMaxSize()) {
        if (onBack != null) QtTopBar("Downloads", onBack) else Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 24.dp, top = 18.dp, end = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Library", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            // Bulk actions: only surface the one that does something.
            val running = all.count { it.status.isActive }
            if (running > 0) {
                QtIconButton(QtIcons.pause, "Pause all", onClick = manager::pauseAll)
            }
            if (all.any { it.status == DownloadStatus.PAUSED || it.status == DownloadStatus.FAILED }) {
                QtIconButton(QtIcons.play, "Resume all", onClick = manager::resumeAll)
            }
            // This uses the parent folder of the first entry in the unfiltered list. With an empty
            // list there is no folder, so a toast explains instead.
            QtIconButton(QtIcons.folder, "Open download folder", onClick = {
                val file = all.firstOrNull()?.let { File(it.filePath).parentFile }
                if (file != null) openInFileManager(file) else toast.show("Nothing downloaded yet")
            })
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // Chips come from every Filter entry in declaration order. Tapping one only changes
            // local state, and tasks is recomputed on the next recomposition.
            Filter.entries.forEach { f -> QtChip(f.label, selected = f == filter, onClick = { filter = f }) }
        }
        // The same empty message shows whether nothing exists or the chip filters everything out.
        if (tasks.isEmpty()) {
            EmptyBox("No downloads yet", "Search or paste a link on the Download tab, then choose a quality.",
                icon = QtIcons.downloadDone)
        } else {
            // Adaptive fits as many cells of at least 300dp as the width allows. For example,
            // 950dp wide minus 40dp padding leaves 910dp, and (910+16)/(300+16) gives 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(300.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Keying by task id keeps each card's remembered menu state attached to its task
                // when sorting moves it.
                items(tasks, key = { it.id }) { task ->
                    DownloadCard(
                        task, speeds[task.id] ?: 0L,
                        onPlay = PlayDownloadAction(task, toast, player, onPlay),
                        onPause = PauseDownloadAction(manager, task),
                        onResume = ResumeDownloadAction(manager, task),
                        onDelete = RemoveDownloadAction(scope, manager, task),
                        onShow = OpenFolderAction(task),
                        onSource = task.pageUrl?.let { url -> OpenSourceAction(onOpenSource, url) },
                    )
                }
                // A full-row spacer after the last cards adds bottom room across all columns.
                item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(10.dp)) }
            }
        }
    }
}

/** Plays a finished download in the desktop player, then calls [onPlay] to show it. */
internal fun play(toast: Toaster, player: DesktopPlayer, onPlay: () -> Unit, t: DownloadTask) {
    val file = File(t.filePath)
    // Files can be removed outside the app. Checking first shows a toast instead of passing
    // the player a missing path and navigating away.
    if (!file.exists()) {
        toast.show("The file was moved or deleted")
        return
    }
    // Local file playback; the path doubles as the watch key.
    player.play(
        url = t.filePath, title = t.title, subtitle = t.filePath,
        isVideo = t.type == ContentType.VIDEO, artwork = t.thumbnail, key = t.filePath, historyKey = t.filePath,
    )
    onPlay()
}

/** One library card: a click plays a finished download or resumes a paused or
 *  failed one, the overflow menu carries the other actions. */
@Composable
private fun DownloadCard(
    t: DownloadTask,
    speed: Long,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
    onShow: () -> Unit,
    onSource: (() -> Unit)?,
) {
    // Tracks whether this card's overflow menu is open.
    var menu by remember { mutableStateOf(false) }
    val done = t.status == DownloadStatus.COMPLETED
    Column(
        Modifier.fillMaxWidth().liquidGlass(22.dp)
            .pressable(scale = 0.985f, role = null) {
                // Running, queued, merging and network-waiting cards ignore the click, so only the
                // menu acts on them.
                if (done) onPlay()
                else if (t.status == DownloadStatus.PAUSED || t.status == DownloadStatus.FAILED) onResume()
            }
            .padding(12.dp)
    ) {
        Thumbnail(t.thumbnail, Modifier.fillMaxWidth().aspectRatio(16f / 9f), 18) {
            if (done) CornerLabel(Format.duration(t.durationSec))
            // Unfinished cards dim the thumbnail and overlay a status icon. The else branch covers
            // the running, queued and waiting states.
            if (!done) {
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        when (t.status) {
                            DownloadStatus.PAUSED -> QtIcons.pause
                            DownloadStatus.FAILED -> QtIcons.error
                            DownloadStatus.MERGING -> QtIcons.sync
                            else -> QtIcons.downloading
                        },
                        null, Modifier.width(40.dp).height(40.dp), tint = Color.White,
                    )
                }
            }
            // Audio downloads get a music-note marker in the top-left corner regardless of status.
            if (t.type == ContentType.AUDIO) {
                Icon(QtIcons.musicNote, null, Modifier.align(Alignment.TopStart).padding(8.dp), tint = Color.White)
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(t.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The badge and its 6dp gap are drawn only when the task has a quality.
                    t.quality?.let {
                        Badge(it)
                        Box(Modifier.width(6.dp))
                    }
                    Text(
                        statusLine(t, speed),
                        color = if (t.status == DownloadStatus.FAILED) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Box {
                QtIconButton(QtIcons.moreVert, "More", onClick = { menu = true },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 36.dp)
                DropdownMenu(menu, onDismissRequest = { menu = false }) {
                    if (done) {
                        DropdownMenuItem(
                            text = { Text("Play") },
                            onClick = { menu = false; onPlay() },
                            leadingIcon = { Icon(QtIcons.play, null) },
                        )
                    }
                    if (done) {
                        DropdownMenuItem(
                            text = { Text("Open with default app") },
                            onClick = {
                                menu = false
                                runCatching { Desktop.getDesktop().open(File(t.filePath)) }
                            },
                            leadingIcon = { Icon(QtIcons.openInNew, null) },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("Show in folder") },
                        onClick = { menu = false; onShow() },
                        leadingIcon = { Icon(QtIcons.folder, null) },
                    )
                    // Pause is offered only for statuses that report themselves active.
                    if (t.status.isActive) {
                        DropdownMenuItem(
                            text = { Text("Pause") },
                            onClick = { menu = false; onPause() },
                            leadingIcon = { Icon(QtIcons.pause, null) },
                        )
                    }
                    // Paused and failed share one entry that calls onResume; only its label
                    // differs.
                    if (t.status == DownloadStatus.PAUSED || t.status == DownloadStatus.FAILED) {
                        DropdownMenuItem(
                            text = { Text(if (t.status == DownloadStatus.FAILED) "Retry" else "Resume") },
                            onClick = { menu = false; onResume() },
                            leadingIcon = { Icon(QtIcons.play, null) },
                        )
                    }
                    onSource?.let {
                        DropdownMenuItem(
                            text = { Text("Open source page") },
                            onClick = { menu = false; it() },
                            leadingIcon = { Icon(QtIcons.link, null) },
                        )
                    }
                    // This entry is always shown. The same onDelete serves both labels, chosen by
                    // whether the download completed.
                    DropdownMenuItem(
                        text = { Text(if (done) "Move to recycle bin" else "Cancel download") },
                        onClick = { menu = false; onDelete() },
                        leadingIcon = { Icon(QtIcons.delete, null) },
                    )
                }
            }
        }
        // Completed and failed cards hide the bar. Paused, queued and merging cards keep it,
        // showing where progress stands. It uses the same fraction that statusLine multiplies by
        // 100.
        if (!done && t.status != DownloadStatus.FAILED) {
            LinearProgressIndicator(
                progress = { t.progress },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(4.dp).clip(RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * The when has no else, so it must cover every DownloadStatus, and a new status needs a branch
 * here. Percentages truncate, so a progress of 0.427 shows "42%".
 */
private fun statusLine(t: DownloadTask, speed: Long): String = when (t.status) {
    DownloadStatus.PAUSED -> "Paused \u2022 " + (t.progress * 100).toInt() + "%"
    DownloadStatus.FAILED -> DownloadErrors.friendly(t.error)
    DownloadStatus.MERGING -> "Finishing\u2026 " + (t.progress * 100).toInt() + "%"
    // A missing host becomes blank and is dropped, as is a "--" size. A card may therefore show
    // only the size, only the host, or nothing.
    DownloadStatus.COMPLETED -> listOf(Format.bytes(t.totalBytes), t.sourceHost ?: "")
        .filter { it.isNotBlank() && it != "--" }
        .joinToString(" \u2022 ")
    DownloadStatus.RUNNING -> {
        // A negative audio total is clamped to zero so it cannot shrink the sum. For example, 80
        // MB of video plus -1 of audio gives 80 MB, while 80 MB plus 5 MB gives 85 MB. If the
        // total is still 0, an ellipsis stands in for it.
        val total = t.totalBytes + t.audioTotalBytes.coerceAtLeast(0L)
        val done = t.downloadedBytes + t.audioDownloadedBytes
        Format.bytes(done) + " / " + (if (total > 0L) Format.bytes(total) else "\u2026") +
            " \u2022 " + Format.speed(speed)
    }
    DownloadStatus.QUEUED -> "Waiting\u2026"
    DownloadStatus.WAITING_NETWORK -> "Waiting for the internet"
}

/**
 * Show a file (or open a folder) in the OS file manager. Tries the JVM desktop
 * integration first; if that fails, asks the freedesktop FileManager1 service
 * over D-Bus to select the item, and falls back to `xdg-open` on the folder.
 */
fun openInFileManager(file: File) {
    // A plain file with no parent ends the call here without doing anything. A directory is used
    // as itself.
    val dir = if (file.isDirectory) file else file.parentFile ?: return
    runCatching {
        val d = Desktop.getDesktop()
        // Browsing the file's directory asks the platform to reveal the file itself. Directories,
        // and platforms without that action, just open the folder.
        if (!file.isDirectory && d.isSupported(Desktop.Action.BROWSE_FILE_DIR)) d.browseFileDirectory(file)
        else d.open(dir)
    }.onFailure {
        // This runs only when the Desktop attempt throws. Errors raised inside the fallback are
        // swallowed as well.
        runCatching {
            // This calls ShowItems with the file's URI as a one-element array, plus an empty
            // startup-id string.
            val select = ProcessBuilder(
                "dbus-send", "--session", "--dest=org.freedesktop.FileManager1", "--type=method_call",
                "/org/freedesktop/FileManager1", "org.freedesktop.FileManager1.ShowItems",
                "array:string:" + file.toURI(), "string:",
            ).start()
            // waitFor blocks the calling thread until dbus-send exits. Any non-zero exit falls
            // back to opening the folder with xdg-open.
            if (select.waitFor() != 0) ProcessBuilder("xdg-open", dir.path).start()
        }
    }
}
