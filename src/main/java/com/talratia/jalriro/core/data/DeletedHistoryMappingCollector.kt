/*
 * Adapts a downstream collector of DeletedDownload lists so it can receive DeletedHistoryEntity
 * lists from an upstream flow.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.DeletedHistoryEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.DeletedDownload

import kotlinx.coroutines.flow.FlowCollector

class DeletedHistoryMappingCollector(
    private val collector: FlowCollector<List<DeletedDownload>>,
) : FlowCollector<List<DeletedHistoryEntity>> {
    override suspend fun emit(value: List<DeletedHistoryEntity>) {
        // Each emitted list is converted element by element with asModel, so order and size are
        // kept and an empty list passes through as empty.
        collector.emit(value.map(DeletedHistoryEntity::asModel))
    }
}
