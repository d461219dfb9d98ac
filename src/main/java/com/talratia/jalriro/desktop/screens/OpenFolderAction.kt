/*
 * Binds one task into a no-argument click handler that opens its file location.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.model.DownloadTask
import java.io.File

/**
 * Open-folder action for a download card: shows the task's file in the system
 * file manager.
 */
class OpenFolderAction(
    private val task: DownloadTask,
) : () -> Unit {
    override fun invoke() {
        // The stored path string becomes a File.
        openInFileManager(File(task.filePath))
    }
}
