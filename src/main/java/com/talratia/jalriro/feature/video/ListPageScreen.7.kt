/*
 * Composables for a video list page. listPageContent shows one of three states from the view
 * model's UI state: loading, error with retry, or the paged list inside a width-measuring box.
 * onQualityChosen handles the quality pick for a batch download and starts the batch only when
 * storage access is already granted. batchProgressContent shows two phases: while the full list is
 * still being gathered, and while items are added to downloads.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.data.SubscriptionRepository
import com.talratia.jalriro.core.downloadsheet.BatchDownloader
import com.talratia.jalriro.core.downloadsheet.BatchQuality
import com.talratia.jalriro.core.ui.ErrorBox
import com.talratia.jalriro.core.ui.LoadingBox
import com.talratia.jalriro.core.ui.OnNearEnd
import com.talratia.jalriro.core.ui.StorageAccess
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.readableWidth

// Page body: a loading box, an error box with retry, or the paged list that loads more near its end.
@Composable
private fun listPageContent(
    vm: ListPageViewModel,
    ui: State<ListPageUi>,
    isChannel: Boolean,
    videos: List<MediaItem>,
    url: String,
    subs: SubscriptionRepository,
    scopeSave: kotlinx.coroutines.CoroutineScope,
    selecting: androidx.compose.runtime.MutableState<Boolean>,
    onOpen: (MediaItem) -> Unit,
    localPlaylists: LocalPlaylistRepository,
    toast: com.talratia.jalriro.core.ui.Toaster,
    sheet: com.talratia.jalriro.core.downloadsheet.DownloadSheetController,
    asking: androidx.compose.runtime.MutableState<BatchScope?>,
    selected: androidx.compose.runtime.MutableState<Set<String>>,
    pad: PaddingValues,
) {
    // One modifier serves all three states, so the scaffold padding and the 1000.dp readable-width
    // cap apply to each of them.
    val mod = Modifier.fillMaxSize().padding(pad).readableWidth(1000.dp)
    when {
        // Loading is checked first, so it wins when loading and error are both set.
        ui.value.loading -> LoadingBox(mod)
        // The non-null assertion relies on the error check in this branch's condition.
        ui.value.error != null -> ErrorBox(ui.value.error!!, vm::retry, mod)
        else -> {
            // These are remembered only inside this branch, so the scroll position and scope start
            // fresh after the page passes through loading or error.
            val listState = rememberLazyListState()
            val cs = rememberCoroutineScope()
            listState.OnNearEnd { vm.loadMore() }
            // The BoxWithConstraints scope is passed on as the last argument, so the inner content
            // can read the available size.
            BoxWithConstraints(mod) {
                listPageBoxContent(
                    listState, ui, isChannel, videos, url, subs, scopeSave, selecting, onOpen,
                    localPlaylists, toast, vm, cs, sheet, asking, selected, this
                )
            }
        }
    }
}

// Starts the batch right away when storage is granted, otherwise keeps the choice and asks for storage first.
private fun onQualityChosen(
    storage: StorageAccess,
    scope: BatchScope,
    askStorage: () -> Unit,
    asking: MutableState<BatchScope?>,
    pendingQuality: MutableState<Pair<BatchScope, BatchQuality>?>,
    vm: ListPageViewModel,
    batch: BatchDownloader,
    toast: Toaster,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    quality: BatchQuality,
) {
    // The prompt state is cleared on both paths before anything else happens.
    asking.value = null
    if (!storage.granted()) {
        // Without storage access, the scope and quality are kept as a pair and startBatch is not
        // called here.
        pendingQuality.value = scope to quality
        askStorage()
    } else {
        startBatch(vm, batch, toast, selecting, selected, scope, quality)
    }
}

@Composable
private fun batchProgressContent(aboveNavBar: Boolean, state: BatchDownloader.State?, loaded: Int) {
    // Navigation-bar padding is added only when aboveNavBar is true.
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (aboveNavBar) Modifier.navigationBarsPadding() else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // A null state means the batch has not begun, so only the loaded count is shown. Otherwise
        // added 3 and failed 1 of total 10 reads "4 of 10".
        Text(
            text =
                if (state == null) "Getting the full list… $loaded videos"
                else "Adding to downloads… ${state.added + state.failed} of ${state.total}",
            style = MaterialTheme.typography.labelLarge,
        )
        // The total-not-zero check avoids dividing by zero. With the numbers above, progress is 4
        // / 10 = 0.4.
        if (state != null && state.total != 0) {
            LinearProgressIndicator(
                progress = { (state.added + state.failed).toFloat() / state.total },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        } else {
            // With no state or an empty total, the bar is indeterminate.
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }
}
