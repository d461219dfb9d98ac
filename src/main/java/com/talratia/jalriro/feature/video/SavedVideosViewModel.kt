/*
 * Mirrors the repository's saved videos as state for the screen and removes single videos by URL
 * in the view model's scope.
 */
package com.talratia.jalriro.feature.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.data.SavedVideosRepository
import com.talratia.jalriro.core.model.SavedVideo
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** VM for the saved-videos list; videos are removed by URL. */
class SavedVideosViewModel(private val repo: SavedVideosRepository) : ViewModel() {

    /**
     * Null until the first emission; the upstream stays collected for five seconds after the last
     * subscriber leaves.
     */
    val saved: StateFlow<List<SavedVideo>?> = repo.saved
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun remove(url: String): Job = viewModelScope.launch {
        repo.remove(listOf(url))
    }
}
