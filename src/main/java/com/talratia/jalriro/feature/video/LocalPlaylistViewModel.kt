/*
 * Exposes one local playlist and its entries as state and sends edits to the repository; each edit
 * runs as a coroutine in viewModelScope and returns its Job.
 */
package com.talratia.jalriro.feature.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.model.LocalPlaylistEntry
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** A user-created local playlist's page — rename/delete or drop entries. */
class LocalPlaylistViewModel(
    private val id: Long,
    private val repo: LocalPlaylistRepository,
) : ViewModel() {
    /**
     * Holds null until the repository first emits, and stops collecting five seconds after the
     * last subscriber leaves.
     */
    val playlist = repo.playlist(id).stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), null
    )
    val entries = repo.entries(id).stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), null
    )

    fun rename(name: String) = viewModelScope.launch { repo.rename(id, name) }
    fun delete() = viewModelScope.launch { repo.delete(id) }
    /**
     * Removes by the entry's own id, not the playlist id.
     */
    fun remove(e: LocalPlaylistEntry) = viewModelScope.launch { repo.remove(e.id) }
}
