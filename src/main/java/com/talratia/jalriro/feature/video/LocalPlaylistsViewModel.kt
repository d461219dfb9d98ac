/*
 * Exposes the repository's playlists narrowed to the one music or non-music kind fixed at
 * construction, and creates or imports playlists of that same kind in the view model's scope,
 * reporting results through callbacks.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.LocalPlaylistRepository
import com.talratia.jalriro.core.model.LocalPlaylist
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** VM for local playlists. The list is filtered to [music]. */
class LocalPlaylistsViewModel(
    private val music: Boolean,
    private val repo: LocalPlaylistRepository,
) : ViewModel() {

    /**
     * Starts as null until the repository first emits, so an empty list means no playlists rather
     * than not loaded yet.
     */
    val playlists: StateFlow<List<LocalPlaylist>?> = repo.playlists
        .map { all -> all.filter { it.isMusic == music } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    var importing by mutableStateOf(false)
        private set

    fun create(name: String, onCreated: (lpid: Long) -> Unit): Job = viewModelScope.launch {
        onCreated(repo.create(name, music))
    }

    fun import(url: String, onDone: (Result<Long>) -> Unit): Job = viewModelScope.launch {
        importing = true
        // Failures are caught here, so importing is always reset and onDone receives them as a
        // failed Result.
        val result = runCatching { repo.import(url.trim(), music) }
        importing = false
        onDone(result)
    }
}
