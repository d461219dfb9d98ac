/*
 * Behaves like EntityModelFlow but pairs with EntityModelFlowAltCollector; every collect starts a
 * fresh upstream collection, so mapping happens again per collector.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EntityModelFlowAlt(private val upstream: Flow<List<DownloadEntity>>) : Flow<List<DownloadTask>> {
    override suspend fun collect(collector: FlowCollector<List<DownloadTask>>) {
        upstream.collect(EntityModelFlowAltCollector<List<DownloadTask>>(collector))
    }
}
