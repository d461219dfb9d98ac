/*
 * Wraps a playlist flow so that every list it emits passes through MyPlaylistsMapCollector before
 * reaching the downstream collector.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.LocalPlaylist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Only keep playlists that hold music.
class MyPlaylistsMapFlow(private val flow: Flow<List<LocalPlaylist>>) : Flow<List<LocalPlaylist>> {
    override suspend fun collect(collector: FlowCollector<List<LocalPlaylist>>) = flow.collect(MyPlaylistsMapCollector(collector))
}
