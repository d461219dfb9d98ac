/*
 * Turns a flow of DeletedHistoryEntity lists into a flow of DeletedDownload lists.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.DeletedHistoryEntity
import com.talratia.jalriro.core.model.DeletedDownload

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeletedHistoryMapFlow(
    private val source: Flow<List<DeletedHistoryEntity>>,
) : Flow<List<DeletedDownload>> {
    override suspend fun collect(collector: FlowCollector<List<DeletedDownload>>) {
        // Nothing is mapped until collection starts; every source emission passes through a fresh
        // DeletedHistoryMappingCollector to the caller's collector.
        source.collect(DeletedHistoryMappingCollector(collector))
    }
}
