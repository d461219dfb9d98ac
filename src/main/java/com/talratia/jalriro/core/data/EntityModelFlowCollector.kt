/*
 * Converts each emitted DownloadEntity list with asModel, keeping order and size, and forwards the
 * result downstream; an empty list is forwarded as empty.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

class EntityModelFlowCollector<T>(private val downstream: FlowCollector<List<DownloadTask>>) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        downstream.emit(value.map { it.asModel() })
    }
}
