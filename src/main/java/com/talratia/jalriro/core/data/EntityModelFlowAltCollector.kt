/*
 * Maps every incoming DownloadEntity list element by element through asModel and emits it
 * downstream, suspending until the downstream emit returns before upstream continues.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

class EntityModelFlowAltCollector<T>(private val downstream: FlowCollector<List<DownloadTask>>) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        downstream.emit(value.map { it.asModel() })
    }
}
