/*
 * Shows bulk download batches by joining each batch item with its library download task and
 * turning item statuses into display states. Start, retry and delete are passed on to
 * BulkDownloader. Both flows stay active for five seconds after the last subscriber leaves.
 */
package com.talratia.jalriro.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.LibraryRepository
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.downloadsheet.BatchQuality
import com.talratia.jalriro.core.downloadsheet.BulkDownloader
import com.talratia.jalriro.core.downloadsheet.BulkJob
import com.talratia.jalriro.core.downloadsheet.BulkStatus
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Tracks bulk batches and starts, retries and deletes them. */
class BulkViewModel(
    private val bulk: BulkDownloader,
    library: LibraryRepository,
    settings: SettingsRepository,
) : ViewModel() {

    /** Batches, each row joined with its download task for live progress; null until first emission. */
    val jobs: StateFlow<List<BulkView>?> = combine(bulk.jobs, library.downloads) { jobs, tasks ->
        val byId = tasks.associateBy { it.id }
        // Indexing tasks by id lets each item find its task with one lookup. If two tasks share an
        // id, associateBy keeps the last one.
        jobs.map { view(it, byId) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Download folder from the settings. */
    val downloadDir: StateFlow<String> = settings.settings
        .map { it.downloadDir }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /**
     * onStarted gets the id returned by bulk.start. It runs inside the launched coroutine, so it
     * is not called if viewModelScope is cancelled before start returns.
     */
    fun start(name: String, links: List<String>, quality: BatchQuality, onStarted: (Long) -> Unit): Job =
        viewModelScope.launch { onStarted(bulk.start(name, links, quality)) }

    fun retry(id: Long): Job = bulk.retry(id)

    fun delete(id: Long): Job = bulk.delete(id)

    companion object {
        // This is a pure mapping with no ViewModel state. It runs again whenever either the jobs
        // flow or the downloads flow emits.
        fun view(job: BulkJob, tasks: Map<Long, DownloadTask>): BulkView {
            val rows = job.items.map { item ->
                // A deleted download is treated as missing.
                val task = tasks[item.downloadId]?.takeIf { it.deletedAt == 0L }
                val state = when (item.status) {
                    BulkStatus.PENDING -> LinkState.WAITING
                    BulkStatus.CHECKING -> LinkState.CHECKING
                    BulkStatus.SKIPPED -> LinkState.SKIPPED
                    BulkStatus.NOT_FOUND -> LinkState.NOT_FOUND
                    BulkStatus.FAILED -> LinkState.FAILED
                    // For a QUEUED item, the linked task decides the state. A task that is missing
                    // or deleted gives null and shows as DOWNLOADED. A FAILED task shows as
                    // FAILED. Any other task status shows as DOWNLOADING.
                    BulkStatus.QUEUED -> when (task?.status) {
                        DownloadStatus.COMPLETED, null -> LinkState.DOWNLOADED
                        DownloadStatus.FAILED -> LinkState.FAILED
                        else -> LinkState.DOWNLOADING
                    }
                }
                BulkRow(item, state, task)
            }
            return BulkView(job, rows)
        }
    }
}
