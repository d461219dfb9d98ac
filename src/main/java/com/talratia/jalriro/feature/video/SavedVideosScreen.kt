/*
 * Shows the saved-videos list. It collects a nullable list from SavedVideosViewModel with
 * lifecycle awareness and turns each SavedVideo into a MediaItem, so the shared row and
 * download-sheet components can display it. A null list draws nothing below the top bar, an empty
 * list shows a placeholder, and any other list becomes a lazy list. Each row can open the video,
 * open the download sheet, or remove the entry through the view model.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.SavedVideo
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.MediaRow
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.readableWidth
import com.talratia.jalriro.core.ui.rememberToaster
import com.talratia.jalriro.core.ui.show
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The url becomes the MediaItem url, the same value the list uses as its item key.
 */
internal fun SavedVideo.asItem(): MediaItem = MediaItem(
    url = url,
    title = title,
    thumbnail = thumbnail,
    uploader = uploader,
    durationSec = durationSec,
)

/** The "Watch later" list — browse, re-open and remove videos saved for later. */
@Composable
fun SavedVideosScreen(onBack: () -> Unit, onOpen: (MediaItem) -> Unit) {
    val vm: SavedVideosViewModel = koinViewModel()
    // The value can be null, and null is handled apart from an empty list below.
    val saved by vm.saved.collectAsStateWithLifecycle()
    val sheet: DownloadSheetController = koinInject()
    val toast: Toaster = rememberToaster()

    Column(Modifier.fillMaxSize()) {
        // The subtitle is the count with a plural suffix, so 1 gives "1 saved video" and 3 gives
        // "3 saved videos"; a null or empty list gives no subtitle.
        QtTopBar(
            title = "Watch later",
            onBack = onBack,
            subtitle = saved?.takeIf { it.isNotEmpty() }?.let { list ->
                "${list.size} saved video" + if (list.size == 1) "" else "s"
            },
        )
        saved.let { list ->
            when {
                // A null list adds nothing under the top bar, so the placeholder is only shown for
                // a list that is really empty.
                list == null -> Unit
                list.isEmpty() -> EmptyBox(
                    title = "Nothing saved yet",
                    message = "Tap Watch later on a video to keep it here for later",
                    icon = QtIcons.bookmarkBorder,
                )
                else -> LazyColumn(Modifier.fillMaxSize().readableWidth(900.dp)) {
                    // Keying by url lets animateItem follow rows as they are removed; Compose
                    // throws if two items share a key, so urls must be unique.
                    items(list, key = { it.url }) { v ->
                        Row(
                            Modifier.animateItem(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the row all the width the trailing button leaves
                            // free.
                            Box(Modifier.weight(1f)) {
                                MediaRow(
                                    item = v.asItem(),
                                    onClick = OpenVideo(onOpen, v.asItem()),
                                    onDownload = OpenSheet(sheet, v.asItem()),
                                )
                            }
                            // Removal only calls the view model and shows a toast; the row
                            // disappears when the collected list changes, not through any local
                            // edit.
                            QtIconButton(
                                icon = QtIcons.bookmark,
                                contentDescription = "Remove from Watch later",
                                onClick = {
                                    vm.remove(v.url)
                                    toast.show("Removed from Watch later")
                                },
                                modifier = Modifier.padding(end = 6.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    // Adds a trailing gap after the last row.
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
}
