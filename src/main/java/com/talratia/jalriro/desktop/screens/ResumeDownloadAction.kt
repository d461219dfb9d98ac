/*
 * Binds a manager and a task into a no-argument click handler that resumes that download.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.model.DownloadTask

/**
 * Resume action for a single download: resumes the task by id via the given manager.
 */
class ResumeDownloadAction(
    private val manager: DownloadManager,
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        // Only the id is handed to the manager.
        manager.resume(task.id)
    }
}
