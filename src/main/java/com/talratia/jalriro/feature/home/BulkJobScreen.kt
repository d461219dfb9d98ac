/*
 * One bulk job as it runs: its tallies, then one row per link with its LinkState and, while it
 * downloads, the byte progress of its task. Failed links can be retried together, the job can be
 * deleted (which leaves the screen), a row opens its link through onPlayItem, and the downloads
 * tab is one tap away.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talratia.jalriro.core.designsystem.PillButton
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.QtTopBar
import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable
import com.talratia.jalriro.core.ui.LoadingBox
import com.talratia.jalriro.core.ui.readableWidth
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Progress of bulk job [jobId]. */
@Composable
fun BulkJobScreen(
    jobId: Long,
    onBack: () -> Unit,
    onPlayItem: (String) -> Unit,
    onGoDownloads: () -> Unit,
) {
    // One view model per job id.
    val vm: BulkJobViewModel = koinViewModel(key = "bulk$jobId") { parametersOf(jobId) }
    val view by vm.view.collectAsStateWithLifecycle()
    val v = view

    Column(Modifier.fillMaxSize()) {
        QtTopBar(v?.job?.name ?: "Bulk download", onBack, v?.let { bulkSummary(it) }) {
            QtIconButton(QtIcons.delete, "Delete job", { vm.delete(); onBack() })
        }
        if (v == null) {
            LoadingBox()
            return@Column
        }
        val failed = v.count(LinkState.FAILED) + v.count(LinkState.NOT_FOUND)
        LazyColumn(Modifier.fillMaxSize().readableWidth(900.dp), contentPadding = PaddingValues(bottom = 32.dp)) {
            item(key = "actions") {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PillButton("Open downloads", onGoDownloads, Modifier.weight(1f), icon = QtIcons.downloadDone, secondary = true)
                    PillButton(
                        if (failed > 0) "Retry $failed failed" else "Retry failed",
                        { vm.retry() },
                        Modifier.weight(1f),
                        icon = QtIcons.refresh,
                        enabled = failed > 0,
                    )
                }
            }
            items(v.rows, key = { it.item.id }) { row ->
                Column(
                    Modifier.fillMaxWidth().pressable(scale = 0.98f, onClick = { onPlayItem(row.item.link) })
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Text(
                        row.item.title ?: row.task?.title ?: row.item.link,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The state label, then the downloader's message for links that did not make it.
                    Text(
                        listOfNotNull(row.state.label, row.item.message).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (row.state == LinkState.FAILED || row.state == LinkState.NOT_FOUND) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    when {
                        row.progress != null -> LinearProgressIndicator(
                            progress = { row.progress ?: 0f },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        )
                        row.state == LinkState.CHECKING || row.state == LinkState.DOWNLOADING ->
                            LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 6.dp))
                    }
                }
            }
        }
    }
}
