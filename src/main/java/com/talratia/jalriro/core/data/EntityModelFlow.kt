/*
 * Turns a flow of DownloadEntity lists into a flow of DownloadTask lists; each collect wraps the
 * caller's collector in EntityModelFlowCollector and collects upstream again.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EntityModelFlow(private val upstream: Flow<List<DownloadEntity>>) : Flow<List<DownloadTask>> {
    override suspend fun collect(collector: FlowCollector<List<DownloadTask>>) {
        upstream.collect(EntityModelFlowCollector<List<DownloadTask>>(collector))
    }
}
