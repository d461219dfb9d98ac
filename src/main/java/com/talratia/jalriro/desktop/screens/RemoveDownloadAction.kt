/*
 * Binds a scope, a manager and a task into a click handler that deletes that download.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Delete action for a download card: launches removal of the task in [scope]
 * via the given manager.
 */
class RemoveDownloadAction(
    private val scope: CoroutineScope,
    private val manager: DownloadManager,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        // Returns right after the launch; remove takes a list, which here holds only this task's
        // id.
        scope.launch { manager.remove(listOf(task.id)) }
    }
}
