/*
 * Restarts every FAILED or PAUSED download that still has a source, each in its own coroutine. An
 * entry qualifies if it is DIRECT_FILE with a non-blank directUrl, or if it has any non-blank
 * videoUrl.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.model.DownloadState
import kotlinx.coroutines.launch

internal fun com.talratia.jalriro.core.download.DesktopDownloadEngine.reschedule() {
    scope.launch {
        listOf(DownloadState.FAILED, DownloadState.PAUSED).forEach { s ->
            dao.forState(s).forEach { e ->
                val hasTemplate = (e.downloadType == "DIRECT_FILE"
                        && !e.directUrl.isNullOrBlank()) || !e.videoUrl.isNullOrBlank()
                if (hasTemplate) scope.launch { runTask(e.id) }
            }
        }
    }
}
