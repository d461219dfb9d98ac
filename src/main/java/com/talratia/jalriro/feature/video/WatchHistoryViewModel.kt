/*
 * Mirrors the playback log as state for the watch history screen and removes single entries by
 * their key in the view model's scope.
 */
package com.talratia.jalriro.feature.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.PlaybackHistoryRepository
import com.talratia.jalriro.core.model.PlayHistoryEntry
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** VM for the watch history; entries are removed by key. */
class WatchHistoryViewModel(private val repo: PlaybackHistoryRepository) : ViewModel() {

    /**
     * Newest first; null until the first emission, and the upstream stays collected for five
     * seconds after the last subscriber leaves.
     */
    val entries: StateFlow<List<PlayHistoryEntry>?> = repo.entries
        .map { list -> list.sortedByDescending { it.openedAt } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun remove(key: String): Job = viewModelScope.launch { repo.remove(listOf(key)) }

    /** Removes every entry. */
    fun clear(): Job = viewModelScope.launch { repo.clear() }
}
