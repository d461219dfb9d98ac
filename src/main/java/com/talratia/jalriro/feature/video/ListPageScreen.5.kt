/*
 * Builds the single "hero" item at the top of a lazy list for a playlist or channel page: an
 * optional banner, then cover art or avatar with title, subtitle and, for channels, a subscribe
 * button, then an optional description and action rows. It reads ListPageUi through uiState while
 * composing, so changes to banner, next, description or sections recompose the header. The caller
 * shares two MutableState values: selecting hides both action rows once it is true, and asking
 * receives the chosen batch download scope. Suspending work, such as toggling a subscription or
 * saving to playlists, is launched in scopeSave rather than run inside the click handler.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.data.SubscriptionRepository
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.ui.Avatar
import com.talratia.jalriro.core.ui.Thumbnail
import com.talratia.jalriro.core.ui.Toaster
import com.talratia.jalriro.core.ui.subtitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── The list view ───────────────────────────────────────────────────────────────

private fun LazyListScope.listPageItem(
    header: MediaItem,
    videos: List<MediaItem>,
    uiState: State<ListPageUi>,
    localPlaylists: LocalPlaylistRepository,
    toast: Toaster,
    subs: SubscriptionRepository,
    selecting: MutableState<Boolean>,
    asking: MutableState<BatchScope?>,
    onOpen: (List<MediaItem>) -> Unit,
    scopeSave: CoroutineScope,
    url: String,
    isChannel: Boolean,
) {
    // The fixed contentType lets the lazy list reuse this composition slot only with other items
    // tagged "hero".
    item(contentType = "hero") {
        Column {
            // Banner, above the header.
            uiState.value.banner?.let { banner ->
                Thumbnail(
                    url = banner,
                    modifier = Modifier.fillMaxWidth().aspectRatio(6f),
                    0,
                )
            }
            // The 16.dp padding surrounds both the art and the text column, and the text is
            // centred vertically against the art.
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A playlist shows its cover art; a channel shows its avatar.
                if (isChannel) {
                    Avatar(header.thumbnail, size = 64)
                } else {
                    // fillMaxWidth(0.4f) takes 40% of the row's width, and the 16:9 ratio sets its
                    // height from that width.
                    Thumbnail(
                        header.thumbnail,
                        Modifier.fillMaxWidth(0.4f).aspectRatio(16f / 9f),
                    )
                }
                Column(Modifier.padding(start = 16.dp)) {
                    Text(header.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The header's own subtitle, if any, joined with the video count.
                    val onList = subtitle(header).takeUnless { it.isBlank() }
                    // When the header has no count, count the loaded videos; a plus
                    // marks that more pages remain.
                    val counter = when {
                        // A counter is built only for a playlist whose streamCount is negative.
                        // For example, 20 loaded videos with next non-null give "20+ videos", and
                        // a subtitle "Mix" beside it becomes "Mix • 20+ videos".
                        isChannel || header.streamCount >= 0 -> null
                        else -> "${videos.size}${if (uiState.value.next != null) "+" else ""} videos"
                    }
                    // listOfNotNull drops the missing parts, so when both are null the Text below
                    // shows an empty string.
                    val sub = listOfNotNull(onList, counter).joinToString(" • ")
                    Text(
                        sub,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (isChannel) {
                        // remember(url) keeps one subscription flow per url instead of calling
                        // isSubscribed on every recomposition. The initial false shows "Subscribe"
                        // until the flow first emits.
                        val isSub by remember(url) { subs.isSubscribed(url) }.collectAsStateWithLifecycle(false)
                        // The isSub value read at click time is passed to toggleSubscription. The
                        // button label, icon and outlined style all follow the same flag.
                        PillButton(
                            if (isSub) "Subscribed" else "Subscribe",
                            { scopeSave.launch { toggleSubscription(subs, url, header, isSub) } },
                            Modifier.padding(top = 8.dp),
                            if (isSub) QtIcons.Check else QtIcons.Notifications,
                            outlined = isSub,
                        )
                    }
                }
            }
            // Description, shown only when there are no sections.
            uiState.value.description?.takeIf {
                // Both conditions are read from uiState.value, so the description hides as soon as
                // any section arrives.
                it.isNotBlank() && uiState.value.sections.isEmpty()
            }?.let { blurb ->
                Text(
                    blurb,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            // Playlist actions; not shown for channels.
            if (!isChannel && videos.isNotEmpty() && !selecting.value) {
                // Play and shuffle share the width; the icon button keeps its size.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The remember keys rebuild the lambda only when videos, onOpen or uiState
                    // change, so PillButton keeps the same instance across other recompositions.
                    // playAll receives the State object itself, not a value copied from it.
                    val onPlayAll: () -> Unit = remember(videos, onOpen, uiState) { { playAll(videos, onOpen, uiState) } }
                    PillButton("Play all", onPlayAll, Modifier.weight(1f), QtIcons.Play)
                    val shuffle: () -> Unit = remember(videos, onOpen, uiState) { { shuffleAll(videos, onOpen, uiState) } }
                    PillButton("Shuffle", shuffle, Modifier.weight(1f), QtIcons.Shuffle, outlined = true)
                    // The lambda captures url, which playlist to save. The toast is handed to
                    // addToPlaylist, which runs in scopeSave.
                    val saveToPlaylists: () -> Unit = remember(scopeSave, localPlaylists, url, toast) { { scopeSave.launch { addToPlaylist(toast, localPlaylists, url) } } }
                    QtIconButton(
                        QtIcons.PlaylistAdd,
                        "Save to my playlists",
                        saveToPlaylists,
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    )
                }
            }
            // Offline cache controls, kept off the shuffle row. "All" gets the larger weight.
            if (videos.isNotEmpty() && !selecting.value) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight of 1.35 against 1 gives "Download all" about 57% of the width
                    // that is left after the 10.dp gap. A click stores BatchScope.All in asking.
                    PillButton(
                        "Download all",
                        remember { { asking.value = BatchScope.All } },
                        Modifier.weight(1.35f),
                        QtIcons.Download,
                    )
                    // Setting selecting to true removes this row and the playlist row above it,
                    // because both require selecting.value to be false.
                    PillButton(
                        "Select",
                        remember(selecting) { { selecting.value = true } },
                        Modifier.weight(1f),
                        QtIcons.Checklist,
                        outlined = true,
                    )
                }
            }
        }
    }
}
