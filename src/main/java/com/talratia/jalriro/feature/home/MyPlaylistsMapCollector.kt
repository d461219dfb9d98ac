/*
 * Casts each emitted value to a playlist list and forwards a filtered copy in the same order; an
 * empty list goes on as empty.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.LocalPlaylist

import kotlinx.coroutines.flow.FlowCollector

class MyPlaylistsMapCollector<T>(private val collector: FlowCollector<List<LocalPlaylist>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val l = value as List<LocalPlaylist>
        collector.emit(l.filter { s -> s.isMusic })
    }
}
