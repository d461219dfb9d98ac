/*
 * Runs downloads as coroutines in the given scope, with task state stored through DownloadDao and
 * active Jobs tracked by task id. Requests reach enqueue through submit. Pause and resume, single
 * or bulk, change the stored status, and single pause first cancels the tracked job. findExisting
 * builds match keys from a request and filters the DAO hit by its status.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.DownloadRequest
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.DownloadTask
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DesktopDownloadEngine(
    internal val dao: DownloadDao,
    internal val scope: CoroutineScope,
) : DownloadManager {
    /**
     * Active jobs keyed by task id; remove-then-cancel means each tracked job is cancelled at most
     * once.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()

    override fun submit(request: DownloadRequest) {
        // submit returns at once, so the task may not be stored yet when it returns.
        scope.launch { enqueue(request) }
    }

    /** 同一系列の既存のダウンロードがあれば返す */
    override suspend fun findExisting(request: DownloadRequest): DownloadTask? {
        val onePage = Urls.namesOneMedia(request.pageUrl)
        // The page URL is a key only when it names a single media item; otherwise null.
        val pageKey = request.pageUrl?.takeIf { onePage }
        // タイトルは汎用のものでなく、ページが無いか単一メディアを指す場合だけ同一判定に使う
        val genericTitle = Urls.isGenericTitle(request.title)
        val title = request.title.takeIf { !genericTitle && (request.pageUrl == null || onePage) }
        // ホストは視聴ページ、無ければ生URLから取る
        val host = Urls.host(request.pageUrl ?: request.url)
        val sourceQuality = request.quality
        // 直リンクは保存ファイル名を系列の識別子として使う
        val mediaFile = Urls.mediaFileKey(request.url)
        // 完成済みでもファイルが消えたものは存在しない系列として新規扱いにする
        val hit = dao.findSame(pageKey, title, host, sourceQuality, mediaFile)?.takeIf {
            when (it.status) {
                DownloadStatus.COMPLETED -> File(it.filePath).exists()
                DownloadStatus.FAILED -> false // 失敗したものは既存扱いにしない
                else -> true // 進行中・待機中のものは既存として返す
            }
        }
        return hit?.asModel()
    }

    override fun pause(id: Long) {
        // The job is cancelled synchronously, before the PAUSED status is written.
        jobs.remove(id)?.cancel()
        scope.launch {
            dao.updateStatus(id, DownloadStatus.PAUSED)
            reschedule()
        }
    }

    override fun resume(id: Long) {
        scope.launch {
            dao.updateStatus(id, DownloadStatus.QUEUED)
            reschedule()
        }
    }

    override fun pauseAll() {
        scope.launch {
            // Each queued, running or network-waiting task loses its job, then is marked PAUSED.
            dao.byStatus(listOf(DownloadStatus.QUEUED, DownloadStatus.RUNNING, DownloadStatus.WAITING_NETWORK))
                .forEach { task ->
                    jobs.remove(task.id)?.cancel()
                    dao.updateStatus(task.id, DownloadStatus.PAUSED)
                }
        }
    }

    override fun resumeAll() {
        scope.launch {
            // FAILED tasks are requeued along with paused ones, and reschedule runs once after all
            // updates.
            dao.byStatus(listOf(DownloadStatus.PAUSED, DownloadStatus.FAILED)).forEach { task ->
                dao.updateStatus(task.id, DownloadStatus.QUEUED)
            }
            reschedule()
        }
    }

}
