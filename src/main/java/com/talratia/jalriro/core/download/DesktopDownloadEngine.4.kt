/*
 * Runs downloads as coroutine jobs on a background IO scope, tracking one job per task id in a
 * concurrent map. Removing tasks cancels their jobs, deletes unfinished tasks along with their
 * part files, and keeps completed entries. Each scheduling pass starts queued or network-waiting
 * tasks until the concurrency limit is reached. Every finished job frees its slot and triggers
 * another pass, so the queue keeps draining by itself.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.common.PartFiles
import com.talratia.jalriro.core.data.SettingsRepository
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.model.DownloadLater
import com.talratia.jalriro.core.model.DownloadStatus
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopDownloadEngine(private val dao: DownloadDao, private val settings: SettingsRepository) : DownloadManager {
    /**
     * SupervisorJob keeps one failing download from cancelling the other downloads or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * Serializes scheduling passes so two passes cannot both see the same free slot and start the
     * same task twice.
     */
    private val scheduleLock = Mutex()

    override suspend fun remove(ids: List<Long>) {
        ids.forEach { id ->
            jobs.remove(id)?.cancel()
            val e = dao.get(id) ?: return@forEach
            if (e.status != DownloadStatus.COMPLETED) {
                PartFiles.delete(e.filePath, e.id, DesktopDirs.parts)
                dao.delete(listOf(id))
            } else {
                // 完成历史条目保留（含文件）
                dao.update(e.copy(updatedAt = System.currentTimeMillis()))
            }
        }
        // Freed slots let waiting tasks start.
        reschedule()
    }

    private fun partBase(id: Long) = File(DesktopDirs.parts, "task-$id").path

    override fun reschedule() {
        scope.launch {
            scheduleLock.withLock {
                // 按设置的 WiFi 并发作为上限
                val wifiConcurrent = settings.current().maxTasksWifi.coerceIn(1, 8)
                val now = System.currentTimeMillis()
                val candidates = dao.byStatus(listOf(DownloadStatus.QUEUED, DownloadStatus.WAITING_NETWORK))
                for (task in candidates) {
                    if (jobs.size >= wifiConcurrent) break
                    if (jobs.containsKey(task.id)) continue
                    // Tasks that DownloadLater.waiting still holds back are skipped and stay
                    // queued for a later pass.
                    if (DownloadLater.waiting(task.startAfter, task.wifiOnly, true, now)) continue
                    dao.updateStatus(task.id, DownloadStatus.RUNNING)
                    val job = scope.launch { downloadTask(task) }
                    jobs[task.id] = job
                    // The two-argument remove only drops the entry while it still maps to this
                    // job, so a newer job for the same id is kept.
                    job.invokeOnCompletion { jobs.remove(task.id, job); speeds.update { it - task.id }; reschedule() }
                }
            }
        }
    }
}
