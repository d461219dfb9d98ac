/*
 * Exposes one URL's video details as a LoadState flow, with the first fetch started from init so
 * collectors see Loading at once.
 */
package com.talratia.jalriro.desktop.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratia.jalriro.core.common.LoadState
import com.talratia.jalriro.core.common.loadCatching
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.model.VideoDetails
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Video page — loads the video details from the MediaRepository, with retry via load(force). */
internal class VideoPageViewModel(private val url: String, private val media: MediaRepository) : ViewModel() {
    val state = MutableStateFlow<LoadState<VideoDetails>>(LoadState.Loading)
    init { load() }
    fun load(force: Boolean = false): Job = viewModelScope.launch {
        // Resets to Loading before every fetch, so a forced reload shows progress instead of the
        // previous result or error.
        state.value = LoadState.Loading
        state.value = loadCatching { media.details(url, force) }
    }
}
