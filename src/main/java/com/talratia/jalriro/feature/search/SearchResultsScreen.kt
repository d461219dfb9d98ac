/*
 * Shows search results for a query: a top bar with a back button, a tappable pill holding the
 * query, and a chip row of in-app filters followed by web-search shortcuts, all above a paged list
 * of media rows. The screen starts the view model's search whenever the query changes, then
 * renders the state the view model exposes as one of a loading skeleton, error box, empty box or
 * list. Filter chips reload through the view model, web chips hand a prebuilt URL to the caller,
 * and the list asks the view model for more rows through a callback.
 */
package com.talratia.jalriro.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.SearchFilter
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.ErrorBox
import com.talratia.jalriro.core.ui.LoadingMoreIndicator
import com.talratia.jalriro.core.ui.MediaItemRow
import com.talratia.jalriro.core.ui.OnNearEnd
import com.talratia.jalriro.core.ui.RowsSkeleton
import com.talratia.jalriro.core.ui.readableWidth
import java.net.URLEncoder
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** In-app filters shown first in the chip row. */
private val inAppFilters: List<Pair<SearchFilter, String>> = listOf(
    SearchFilter.ALL to "All",
    SearchFilter.VIDEOS to "Videos",
    SearchFilter.PLAYLISTS to "Playlist",
    SearchFilter.CHANNELS to "Channels",
    SearchFilter.MUSIC to "Music",
)

/**
 * Web-search shortcuts appended to the chip row, each opening the query on
 * an external site.
 */
private fun webSearches(query: String): List<Pair<String, String>> {
    // Form-encodes the query so it fits inside a single q parameter; for example "cats & dogs"
    // becomes "cats+%26+dogs", so the ampersand cannot start a new parameter.
    val q = URLEncoder.encode(query, "UTF-8")
    // The links are rebuilt on every call, so each recomposition of the chip row yields URLs for
    // the current query.
    return listOf(
        "Google" to "https://www.google.com/search?q=$q&tbm=vid",
        "TikTok" to "https://www.tiktok.com/search?q=$q",
        "Facebook" to "https://m.facebook.com/search/videos/?q=$q",
        "Instagram" to "https://www.instagram.com/explore/search/keyword/?q=$q",
    )
}

/**
 * Navigation is left to the caller: going back, editing the query, opening an item and opening an
 * external URL are all lambdas passed in.
 */
@Composable
fun SearchResultsScreen(
    query: String,
    onBack: () -> Unit,
    onEditQuery: () -> Unit,
    onOpen: (MediaItem) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // The view model comes from Koin, so it is retained by the surrounding ViewModel owner rather
    // than recreated on each recomposition.
    val vm: SearchResultsViewModel = koinViewModel()
    // Download sheet handed to each result row.
    val sheet: DownloadSheetController = koinInject()

    // Keyed on query, so the effect runs on entry and again only when the query string changes,
    // cancelling the previous run.
    LaunchedEffect(query) { vm.start(query) }

    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes both
    // the bar and the body.
    val ui by vm.ui.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            Column(Modifier.statusBarsPadding()) {
                Row(
                    Modifier.padding(start = 6.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QtIconButton(QtIcons.ArrowBack, "Back", onBack)
                    // Pill shows the query; tapping edits it.
                    Row(
                        Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(50))
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                            .pressable(pressedScale = 0.98f, onClick = onEditQuery)
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description because the query text beside it
                        // carries the meaning.
                        Icon(QtIcons.Search, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        // maxLines = 1 keeps a long query from growing the fixed 48 dp pill.
                        Text(query, Modifier.padding(start = 10.dp), maxLines = 1, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only the chip equal to ui.filter shows as selected; tapping any chip, even
                    // the selected one, calls load with it.
                    items(inAppFilters) { (f, label) ->
                        FilterChip(
                            selected = ui.filter == f,
                            onClick = { vm.load(f) },
                            label = { Text(label) },
                        )
                    }
                    // Web chips never change ui state; they only pass their URL to onOpenUrl.
                    items(webSearches(query)) { (label, url) ->
                        AssistChip(onClick = { onOpenUrl(url) }, label = { Text(label) })
                    }
                }
            }
        },
    ) { pad ->
        val mod = Modifier.fillMaxSize().padding(pad).readableWidth(900.dp)
        // Branch order matters: loading wins over an error, and the empty box shows only once
        // loading has finished without an error.
        when {
            ui.loading -> Box(mod) { RowsSkeleton() }
            // Retry reloads with the filter currently in state, so the chosen chip survives a
            // failure.
            ui.error != null -> ErrorBox(ui.error!!, onRetry = { vm.load(ui.filter) }, modifier = mod)
            ui.items.isEmpty() -> EmptyBox("No results", "Try different keywords", mod)
            else -> {
                // This state lives only while the list branch is composed, so returning to the
                // loading or error branch resets the scroll position.
                val listState = rememberLazyListState()
                // remember(vm) keeps the same lambda instance across recompositions, so OnNearEnd
                // receives a stable callback that changes only with the view model.
                val onNearEnd = remember(vm) { { vm.loadMore() } }
                listState.OnNearEnd(onLoadMore = onNearEnd)
                LazyColumn(mod, state = listState) {
                    // Keys are item URLs, so each URL must appear only once in ui.items; Compose
                    // rejects duplicate keys in a lazy list.
                    items(
                        items = ui.items,
                        key = { it.url },
                    ) { item ->
                        MediaItemRow(item, onClick = onOpen, downloadController = sheet)
                    }
                    // The indicator is appended after the last row only while loadingMore is true.
                    if (ui.loadingMore) item { LoadingMoreIndicator() }
                }
            }
        }
    }
}
