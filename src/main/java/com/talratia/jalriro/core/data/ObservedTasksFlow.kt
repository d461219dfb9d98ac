/*
 * Maps a flow of nullable entities to nullable tasks by calling asModel on each value as the
 * source emits it.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Bildet beobachtete Einträge auf Aufgaben ab; ein fehlender Eintrag (null) wird als null weitergegeben. */
private class ObservedTasksFlow(
    private val source: Flow<DownloadEntity?>,
) : Flow<DownloadTask?> {
    override suspend fun collect(collector: FlowCollector<DownloadTask?>) {
        // Each value is converted and emitted before the source yields the next.
        source.collect { collector.emit(it?.asModel()) }
    }
}
