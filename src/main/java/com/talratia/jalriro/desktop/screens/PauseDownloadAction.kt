/*
 * Binds a manager and a task into a no-argument click handler that pauses that download.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.model.DownloadTask

/**
 * Pause action for a single download: pauses the task by id via the given manager.
 */
class PauseDownloadAction(
    private val manager: DownloadManager,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        // Only the task id reaches the manager.
        manager.pause(task.id)
    }
}
