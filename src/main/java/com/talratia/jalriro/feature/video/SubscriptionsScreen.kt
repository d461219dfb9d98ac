/*
 * Shows the user's subscriptions either as a feed of their channels' videos or as a list of the
 * channels themselves, with a confirmation step before unsubscribing. SubscriptionsScreen collects
 * two flows from SubscriptionsViewModel: channels, which is null until loaded, and ui, which holds
 * the feed items, an error and a refreshing flag. It picks one state to render from these. Channel
 * taps send the channel url to onChannel, video taps go to onOpen, and the injected download sheet
 * controller is passed to every VideoCard. ChannelRow draws one row of the channel list and
 * reports taps back up, and the screen keeps the subscription awaiting confirmation in leaving
 * until the dialog closes.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import com.talratia.jalriro.core.designsystem.QtChip
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.downloadsheet.DownloadSheetController
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.Subscription
import com.talratia.jalriro.core.ui.Avatar
import com.talratia.jalriro.core.ui.EmptyBox
import com.talratia.jalriro.core.ui.ErrorBox
import com.talratia.jalriro.core.ui.LoadingBox
import com.talratia.jalriro.core.ui.VideoCard
import com.talratia.jalriro.core.ui.readableWidth
import com.talratia.jalriro.core.ui.thisDevice
import java.text.DateFormat
import java.util.Date
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun SubscriptionsScreen(onBack: () -> Unit, onOpen: (MediaItem) -> Unit, onChannel: (String) -> Unit) {
    val vm: SubscriptionsViewModel = koinViewModel()
    val channels by vm.channels.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val sheet = koinInject<DownloadSheetController>()
    // The tab choice survives configuration changes through rememberSaveable, while a pending
    // unsubscribe dialog is held in plain remember and is not saved.
    var showChannels by rememberSaveable { mutableStateOf(false) }
    val leaving = remember { mutableStateOf<Subscription?>(null) }

    // Reload the feed whenever the number of channels changes; refresh if a feed is already shown.
    LaunchedEffect(channels?.size) {
        // The first load passes refresh=false because no items exist yet, and later count changes
        // pass true. Since the key is only the size, replacing one channel with another at the
        // same count does not trigger a reload.
        channels?.let { vm.load(refresh = ui.items != null) }
    }

    Scaffold(
        topBar = {
            Column {
                QtTopBar(
                    "Subscriptions",
                    onBack,
                    channels?.let { "${it.size} channels \u00B7 saved on $thisDevice" },
                )
                // The tab chips appear only when there is at least one channel, so the loading and
                // empty states show no tabs.
                if (!channels.isNullOrEmpty()) {
                    Row(
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        QtChip("Videos", !showChannels, { showChannels = false })
                        QtChip("Channels", showChannels, { showChannels = true })
                    }
                }
            }
        },
    ) { pad ->
        val mod = Modifier.fillMaxSize().padding(pad).readableWidth(1000.dp)
        // This copies the delegated state into a local so the null check below can smart-cast it
        // to a non-null list.
        val chans = channels
        // The branch order matters: loading and empty states win over the selected tab, so an
        // empty list shows EmptyBox even on the Channels tab.
        when {
            chans == null -> LoadingBox(mod)
            chans.isEmpty() -> EmptyBox(
                "No subscriptions yet",
                "Open a channel and tap Subscribe. Its new videos show up here.",
                mod,
                icon = QtIcons.subscriptions,
            )
            showChannels -> LazyColumn(mod, contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp)) {
                // Sorting by name, ignoring case, gives the channel tab a stable order, and since
                // url is the lazy key, two subscriptions with the same url would make the list throw.
                val sorted = chans.sortedWith(SubscriptionNameOrder())
                val row = ItemContentA(sorted, onChannel, leaving)
                items(
                    count = sorted.size,
                    key = ItemsKeyByIndexA({ (it as Subscription).url }, sorted),
                    contentType = ItemsContentTypeA(ItemsNoKeyA, sorted),
                ) { index -> row(this, index) }
            }
            else -> when {
                // When neither items nor an error is present, the first feed load is still in
                // flight.
                ui.items == null && ui.error == null -> LoadingBox(mod)
                // The !! holds because the previous branch already handled the case where error is
                // null.
                ui.items == null -> ErrorBox(ui.error!!, { vm.load(true) }, mod)
                else -> PullToRefreshBox(
                    isRefreshing = ui.refreshing,
                    onRefresh = { vm.load(true) },
                    modifier = mod,
                ) {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // The strip is the first lazy item under a fixed key, so it scrolls away
                        // with the feed instead of staying pinned.
                        item(key = "channels") {
                            // Horizontal strip of every channel you follow — tap to open its page.
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // This keeps the order the flow delivers, unlike the url-sorted
                                // channel tab.
                                items(chans, key = { it.url }) { c ->
                                    Avatar(
                                        c.avatar,
                                        52,
                                        Modifier.clickable(onClick = OpenChannel(onChannel, c)),
                                    )
                                }
                            }
                        }
                        // Non-null is guaranteed by the enclosing branch; videos are keyed by url,
                        // so those must be unique within the feed.
                        val videos = ui.items!!
                        if (videos.isEmpty()) item("none") {
                            EmptyBox("No new videos", modifier = Modifier.fillMaxWidth().padding(top = 40.dp))
                        }
                        items(
                            count = videos.size,
                            key = ItemsKeyByIndexB({ (it as MediaItem).url }, videos),
                            contentType = ItemsContentTypeB(ItemsNoKeyB, videos),
                        ) { index -> VideoCard(videos[index], onOpen, sheet) }
                    }
                }
            }
        }
    }

    // The dialog shows while leaving is set. Confirming calls unsubscribe and then clears it,
    // while dismissing or cancelling only clears it and leaves the subscription in place.
    leaving.value?.let { c ->
        AlertDialog(
            onDismissRequest = { leaving.value = null },
            title = { Text("Unsubscribe from ${c.name}?") },
            text = { Text("Its new videos will no longer show up here.") },
            confirmButton = { TextButton({ vm.unsubscribe(c.url); leaving.value = null }) { Text("Unsubscribe") } },
            dismissButton = { TextButton({ leaving.value = null }) { Text("Cancel") } },
        )
    }
}

@Composable
internal fun ChannelRow(c: Subscription, onOpen: () -> Unit, onUnsubscribe: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(scale = 0.99f, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(c.avatar, 48)
        // weight(1f) gives the texts all remaining width, so long names ellipsize and the
        // Unsubscribe pill keeps its natural size at the row's end.
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(c.name, style = MaterialTheme.typography.titleSmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // Date reads subscribedAt as epoch milliseconds, and the medium date style follows the
            // default locale.
            Text("Since " + DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(c.subscribedAt)), color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // RoundedCornerShape(50) means 50 percent corners, which makes a pill. Clipping before
        // background rounds the fill, and pressable comes before padding so the padding sits
        // inside the tappable area.
        Text("Unsubscribe", style = MaterialTheme.typography.labelLarge,
            color = cs.onSurfaceVariant,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(cs.surfaceContainerHigh)
                .pressable(scale = 0.94f, onClick = onUnsubscribe).padding(horizontal = 14.dp, vertical = 8.dp))
    }
}
