/*
 * Runs bulk download jobs: each pasted link becomes an item row, and only its id goes into an
 * unbounded channel that three worker coroutines drain. A worker resolves the link, turns errors
 * into a stored status and message, gives a FAILED item one delayed automatic retry, and otherwise
 * sends the chosen formats to the download manager or marks the item skipped. Statuses are stored
 * as enum names in strings, and the status check in process makes repeated ids in the channel
 * harmless. The queue and the retried set are shared by all workers and by retry.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.analytics.Analytics
import com.talratia.jalriro.core.common.DownloadStats
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.core.database.BulkDao
import com.talratia.jalriro.core.database.BulkItemEntity
import com.talratia.jalriro.core.database.BulkJobEntity
import com.talratia.jalriro.core.download.DownloadManager
import com.talratia.jalriro.core.model.FormatKind
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs bulk download jobs: each item's link is resolved and queued for download,
 * several items at once.
 */
class BulkDownloader(
    private val links: LinkResolver,
    private val downloads: DownloadManager,
    private val dao: BulkDao,
    private val analytics: Analytics,
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the workers and the other launched
     * tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Only item ids are queued; a worker loads the item when it takes the id.
    private val queue = Channel<Long>(Channel.UNLIMITED)
    /**
     * Ids that have already used their one automatic retry; it is synchronized because the workers
     * and retry change it at the same time.
     */
    private val retried = Collections.synchronizedSet(HashSet<Long>())

    // Makes the PENDING check and the CHECKING write in process one step across workers.
    private val claim = Mutex()

    /**
     * Emits again whenever either table changes; a job with no items gets an empty list.
     */
    val jobs: Flow<List<BulkJob>> = combine(dao.observeJobs(), dao.observeAllItems()) { job, items ->
        val byJob = items.groupBy { it.jobId }
        job.map { it.asModel(byJob[it.id].orEmpty()) }
    }

    init {
        // Every id sent to the channel goes to exactly one of the PARALLEL workers, so at most
        // three items are processed at once.
        repeat(PARALLEL) {
            scope.launch {
                // runCatching also catches CancellationException, which is why the handler below
                // rethrows it before it touches the database.
                for (itemId in queue) runCatching { process(itemId) }
                    .onFailure { error ->
                        // An unexpected error marks the item failed instead of leaving it stuck.
                        if (error is CancellationException) throw error
                        // If the item was deleted in the meantime, the error is dropped.
                        val item = dao.item(itemId) ?: return@onFailure
                        dao.updateItem(
                            item.copy(
                                status = BulkStatus.FAILED.name,
                                message = error.message ?: "Couldn't add this link",
                            ),
                        )
                    }
            }
        }

        // Items left unfinished by an earlier run go back to the queue.
        scope.launch {
            // Items are reset to PENDING first, because process ignores any other status.
            dao.unfinished().forEach { item ->
                dao.updateItem(item.copy(status = "PENDING"))
                queue.send(item.id)
            }
        }
    }

    /**
     * Emits null once the job row no longer exists.
     */
    fun job(id: Long): Flow<BulkJob?> = combine(
        dao.observeJob(id),
        dao.observeItems(id),
    ) { job, items -> job?.asModel(items) }

    // Unknown stored values fall back to 720p and FAILED.
    private fun BulkJobEntity.asModel(items: List<BulkItemEntity>) = BulkJob(
        id,
        name,
        folder,
        createdAt,
        runCatching { BatchQuality.valueOf(quality) }.getOrDefault(BatchQuality.P720),
        items.map {
            BulkItem(
                it.id,
                it.link,
                it.title,
                runCatching { BulkStatus.valueOf(it.status) }.getOrDefault(BulkStatus.FAILED),
                it.message,
                it.downloadId,
            )
        },
    )

    /**
     * Suspends until the job and its items are stored and every id is queued, then returns the new
     * job id.
     */
    suspend fun start(name: String, urls: List<String>, quality: BatchQuality): Long {
        val jobName = name.trim().ifBlank {
            "Bulk " + SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(Date())
        }
        // The folder name comes from the job name, passed through safeFileName with a limit of 80.
        val jobId = dao.insertJob(
            BulkJobEntity(
                name = jobName,
                folder = Urls.safeFileName(jobName, 80),
                createdAt = System.currentTimeMillis(),
                quality = quality.name,
            ),
        )
        // position keeps the input order of the links.
        dao.insertItems(
            urls.mapIndexed { index, url ->
                BulkItemEntity(
                    jobId = jobId,
                    position = index,
                    link = url,
                    title = null,
                    status = "PENDING",
                    message = null,
                    downloadId = 0L,
                )
            },
        )
        analytics.event(
            "download_started",
            mapOf("kind" to "bulk", "count" to urls.size, "quality" to quality.name.lowercase()),
        )
        // Items are read back from the DAO to get their generated ids.
        dao.items(jobId).forEach { queue.send(it.id) }
        return jobId
    }

    /** Queues the job's failed and not-found items again. */
    fun retry(jobId: Long) = scope.launch {
        dao.items(jobId)
            .filter { it.status == BulkStatus.FAILED.name || it.status == BulkStatus.NOT_FOUND.name }
            .forEach { item ->
                retried.remove(item.id)
                // retried.remove happens first, so a manually retried item again gets one
                // automatic retry.
                dao.updateItem(item.copy(status = "PENDING", message = null))
                queue.send(item.id)
            }
    }

    /**
     * Items are deleted before their job.
     */
    fun delete(jobId: Long) = scope.launch {
        dao.deleteItems(jobId)
        dao.deleteJob(jobId)
    }

    private suspend fun process(itemId: Long) {
        // If an id was queued twice, for example by recovery and by retry, the second pass finds
        // CHECKING or a final status and returns here.
        val (item, job) = claim.withLock {
            val current = dao.item(itemId) ?: return
            // Only pending items are processed.
            if (current.status != "PENDING") return
            val owner = dao.job(current.jobId) ?: return
            dao.updateItem(current.copy(status = "CHECKING"))
            current to owner
        }

        val info = links.resolve(item.link)
        // Keep the resolved title unless it's blank.
        val title = info.title.ifBlank { null }

        // An empty option list with no error reaches problem(null), which gives FAILED with "No
        // video in this link".
        if (info.error != null || info.options.isEmpty()) {
            val (status, message) = problem(info.error)
            // A FAILED item is retried once after a delay.
            if (status == BulkStatus.FAILED && retried.add(itemId)) {
                // The item is set back to PENDING so the later pass accepts it, and the delay runs
                // in its own coroutine so the worker is not blocked for 8 seconds.
                dao.updateItem(item.copy(title = title, status = "PENDING"))
                scope.launch {
                    delay(RETRY_DELAY_MS)
                    queue.send(itemId)
                }
                return
            }
            dao.updateItem(item.copy(title = title, status = status.name, message = message))
            analytics.event(
                "download_failed",
                mapOf(
                    "stage" to "find",
                    "source" to "bulk",
                    "reason" to DownloadStats.findReason(info.error),
                    "site" to (DownloadStats.site(item.link) ?: "unknown"),
                    "platform" to Urls.platformOf(item.link).name.lowercase(),
                ),
            )
            return
        }

        val quality = runCatching { BatchQuality.valueOf(job.quality) }
            .getOrDefault(BatchQuality.P720)
        // When info.items is set, every option is downloaded; otherwise exactly one option is
        // chosen.
        val chosen = when {
            info.items -> info.options
            else ->
                // Prefer the quality pick, then any video, then the first option.
                listOf(
                    BatchDownloader.pick(info.options, quality)
                        ?: info.options.firstOrNull { it.kind == FormatKind.VIDEO }
                        ?: info.options.first(),
                )
        }

        var queued = 0L
        var duplicate = 0L
        chosen.forEachIndexed { index, option ->
            val optionName = if (chosen.size > 1) "${info.title} (${index + 1})" else info.title
            val request = option.toRequest(
                optionName,
                info.pageUrl ?: item.link,
                option.thumbnail ?: info.thumbnail,
                info.durationSec,
                info.headers,
            ).copy(folder = job.folder)
            // Downloads go to the job's folder; ones already present are skipped.
            val existing = downloads.findExisting(request)
            // Only the id of the last duplicate is kept, and it is used only if nothing was
            // enqueued.
            if (existing != null) {
                duplicate = existing.id
                return@forEachIndexed
            }
            // queued keeps the id of the last enqueued download.
            queued = downloads.enqueue(request)
        }

        // For example, with two options where the first already exists and the second is enqueued,
        // the item becomes QUEUED with the second download's id.
        if (queued != 0L) {
            dao.updateItem(
                item.copy(
                    title = title,
                    status = "QUEUED",
                    message = null,
                    downloadId = queued,
                ),
            )
        } else {
            // Reached only when every chosen option already existed.
            dao.updateItem(
                item.copy(
                    title = title,
                    status = "SKIPPED",
                    message = "Already downloaded",
                    downloadId = duplicate,
                ),
            )
        }
    }

    companion object {
        /** Items processed at once. */
        private const val PARALLEL = 3

        /** Wait before the one retry of a failed item. */
        private const val RETRY_DELAY_MS = 8_000L

        /**
         * Rules are checked in order and the first match wins, so "This video is private" matches
         * the private rule before the broader gone regex, and a live-stream error stays FAILED and
         * can be retried. A null error becomes empty text, which the gone regex does not match, so
         * it reaches the blank rule. Any unmatched text is FAILED with its first line, cut to 140
         * characters.
         */
        fun problem(error: String?): Pair<BulkStatus, String> {
            val raw = error.orEmpty()
            return when {
                // Both words must appear, in any case; "live" alone does not match this rule.
                raw.contains("live", true) && raw.contains("stream", true) ->
                    BulkStatus.FAILED to "Live stream: can be downloaded after it ends"

                // This rule comes before the gone regex, which also matches age restriction, so
                // that it gets its own message.
                raw.contains("age", true) && raw.contains("restrict", true) ->
                    BulkStatus.NOT_FOUND to "Age-restricted: can't be downloaded without signing in"

                // This more specific text is checked before the plain "private" rule.
                raw.contains("removed or is private", true) ->
                    BulkStatus.NOT_FOUND to "Removed or private: the video can't be downloaded"

                raw.contains("private", true) ->
                    BulkStatus.NOT_FOUND to "Private video: only its owner can see it"

                gone.containsMatchIn(raw) ->
                    BulkStatus.NOT_FOUND to "Not found: the video was deleted or isn't available"

                raw.isBlank() ->
                    BulkStatus.FAILED to "No video in this link"

                raw.contains("no video found", true) ||
                    raw.contains("couldn't get this video", true) ->
                    BulkStatus.FAILED to "No video found in this link"

                raw.contains("timeout", true) ||
                    raw.contains("unable to resolve host", true) ||
                    raw.contains("network", true) ->
                    BulkStatus.FAILED to "No connection: try again"

                else ->
                    BulkStatus.FAILED to raw.lineSequence().first().take(140)
            }
        }

        /** Error texts meaning the video can't be downloaded. */
        private val gone = Regex(
            "(?i)unavailable|removed|deleted|private|not found|doesn'?t exist|" +
                "does not exist|no longer|\\b404\\b|terminated|not available|" +
                "copyright|suspended|age.?restricted|sign in to confirm|" +
                "json response is too short|invalid video id|no such video",
        )
    }
}
