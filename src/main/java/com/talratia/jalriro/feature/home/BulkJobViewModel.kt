/*
 * Combines one bulk job's flow with the library's download list into a single view state, and
 * forwards retry and delete for that job id to the downloader.
 */
package com.talratia.jalriro.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.LibraryRepository
import com.talratia.jalriro.core.downloadsheet.BulkDownloader
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Reactive view of one bulk job, combined with the live download list. */
class BulkJobViewModel(
    private val id: Long,
    private val bulk: BulkDownloader,
    library: LibraryRepository,
) : ViewModel() {

    /**
     * Null until both flows emit or while the job is null; collection keeps running five seconds
     * after the last subscriber leaves.
     */
    val view: StateFlow<BulkView?> =
        combine(bulk.job(id), library.downloads) { job, tasks ->
            job?.let { BulkViewModel.view(it, tasks.associateBy { t -> t.id }) }
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun retry(): Job = bulk.retry(id)
    fun delete(): Job = bulk.delete(id)
}
