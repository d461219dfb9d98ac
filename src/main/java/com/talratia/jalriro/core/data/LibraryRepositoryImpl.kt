/*
 * Keeps the download library in the database in step with the media files on disk. Reads are DAO
 * flows mapped from entities to models. Deleting, moving to or from the vault, renaming and
 * importing also touch the files and their subtitle sidecars, on the IO dispatcher. Trash is soft:
 * deletedAt holds the time an item was trashed, 0 means not trashed, and purgeExpiredTrash passes
 * old entries to deleteForever. Completed rows that leave the library, by deletion or because
 * their file vanished, are first copied into the deleted-history table, so rows must be read
 * before dao.delete runs.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.common.PartFiles
import com.talratia.jalriro.core.common.SubtitleSidecars
import com.talratia.jalriro.core.database.DeletedHistoryDao
import com.talratia.jalriro.core.database.DeletedHistoryEntity
import com.talratia.jalriro.core.database.DownloadDao
import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.database.asEntity
import com.talratia.jalriro.core.database.asModel
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DeletedDownload
import com.talratia.jalriro.core.model.DownloadStatus
import com.talratia.jalriro.core.model.DownloadTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * scanFiles receives the absolute paths of newly imported files. downloadDir is suspend and read
 * on every move out of the vault, so its current value is used each time.
 */
class LibraryRepositoryImpl(
    private val dao: DownloadDao,
    private val history: DeletedHistoryDao,
    private val partsDir: java.io.File,
    private val vaultRoot: java.io.File,
    private val scanFiles: (List<String>) -> Unit,
    private val downloadDir: suspend () -> String,
) : LibraryRepository {

    override val downloads: Flow<List<DownloadTask>> =
        dao.observeAll().map { list -> list.map { it.asModel() } }
    override val trash: Flow<List<DownloadTask>> =
        dao.observeTrash().map { list -> list.map { it.asModel() } }
    override val deletedHistory: Flow<List<DeletedDownload>> =
        history.observe().map { list -> list.map { it.asModel() } }

    override fun observe(id: Long): Flow<DownloadTask?> =
        dao.observe(id).map { it?.asModel() }

    override suspend fun get(id: Long): DownloadTask? = dao.get(id)?.asModel()

    override suspend fun moveToTrash(ids: List<Long>) {
        val now = System.currentTimeMillis()
        // Ids without a row are skipped. The stored time is what purgeExpiredTrash later compares
        // with its cutoff.
        ids.forEach { id -> dao.get(id)?.let { dao.update(it.copy(deletedAt = now)) } }
    }

    override suspend fun restore(ids: List<Long>) {
        ids.forEach { id -> dao.get(id)?.let { dao.update(it.copy(deletedAt = 0L)) } }
    }

    override suspend fun removeDeletedHistory(ids: List<Long>) = history.delete(ids)

    override suspend fun clearDeletedHistory() = history.clear()

    override suspend fun deleteForever(ids: List<Long>) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Rows are read before anything is deleted because the history entries are built from
        // them. Ids without a row drop out here.
        val entities = ids.mapNotNull { dao.get(it) }
        // Only completed downloads are recorded in the deleted history.
        history.insertAll(
            entities.filter { it.status == DownloadStatus.COMPLETED }.map { it.toHistory(now) },
        )
        ids.forEach { id ->
            val e = dao.get(id) ?: return@forEach
            SubtitleSidecars.find(java.io.File(e.filePath)).forEach { it.second.delete() }
            java.io.File(e.filePath).delete()
            PartFiles.delete(e.filePath, e.id, partsDir)
        }
        // All rows are removed in one call, after the files.
        dao.delete(ids)
    }

    override suspend fun archiveMissing(): Int = withContext(Dispatchers.IO) {
        // Vault items are excluded, so only completed downloads outside the vault whose file is
        // gone are archived.
        val gone = dao.byStatus(listOf(DownloadStatus.COMPLETED)).filter {
            !it.inVault && !java.io.File(it.filePath).exists()
        }
        // Nothing is written when no file is missing, and the count is 0.
        if (gone.isEmpty()) return@withContext 0
        val now = System.currentTimeMillis()
        history.insertAll(gone.map { it.toHistory(now) })
        dao.delete(gone.map { it.id })
        gone.size
    }

    /**
     * url comes from url and sizeBytes from totalBytes. All entries in one batch share the
     * same deletedAt.
     */
    private fun DownloadEntity.toHistory(now: Long): DeletedHistoryEntity =
        DeletedHistoryEntity(
            title = title, pageUrl = pageUrl, url = url,
            thumbnail = thumbnail, mimeType = mimeType,
            quality = quality, sizeBytes = totalBytes,
            durationSec = durationSec, deletedAt = now,
        )

    override suspend fun purgeExpiredTrash() {
        // With TRASH_DAYS = 30 the cutoff is now minus 2,592,000,000 ms. Rows trashed before that
        // are deleted for good.
        val cutoff = System.currentTimeMillis() -
            java.util.concurrent.TimeUnit.DAYS.toMillis(TRASH_DAYS)
        deleteForever(dao.trashOlderThan(cutoff).map { it.id })
    }

    /** Vault root directory, created if missing. */
    private fun vaultDir(): java.io.File = vaultRoot.apply { mkdirs() }

    /**
     * Rows whose file is missing are skipped. The row is updated only after a successful move,
     * with the destination's absolute path, so a " (n)" name chosen on a clash is recorded.
     */
    override suspend fun setVault(ids: List<Long>, inVault: Boolean) = withContext(Dispatchers.IO) {
        ids.forEach work@{ id ->
            val e = dao.get(id) ?: return@work
            val src = java.io.File(e.filePath)
            if (!src.exists()) return@work
            val target = if (inVault) vaultDir() else downloadDir().let { java.io.File(it) }
            val dest = moveInto(src, target) ?: return@work
            dao.update(e.copy(filePath = dest.absolutePath, inVault = inVault))
        }
    }

    /** Move a file (and its subtitle sidecars) into [dir], never clobbering
     *  an existing file — appends " (n)" on clash. Returns the new main file. */
    private fun moveInto(src: java.io.File, dir: java.io.File): java.io.File? {
        // If clip.mp4 already exists, the file goes to clip (1).mp4, then clip (2).mp4, and so on.
        var dest = java.io.File(dir, src.name)
        var n = 1
        while (dest.exists()) {
            dest = java.io.File(dir, "${src.nameWithoutExtension} ($n).${src.extension}")
            n++
        }
        // Looked up while the main file is still at its source path.
        val captions = SubtitleSidecars.find(src)
        if (!move(src, dest)) return null
        captions.forEach { (_, cap) ->
            move(cap, java.io.File(dir, dest.nameWithoutExtension + cap.name.removePrefix(src.nameWithoutExtension)))
        }
        return dest
    }

    /** Falls back to copy and delete when renameTo() fails. */
    private fun move(src: java.io.File, dest: java.io.File): Boolean {
        // If renameTo fails, the file is copied with a 64 KiB buffer and the copy's length is
        // checked. Any exception deletes the partial destination and returns false.
        if (src.renameTo(dest)) return true
        return runCatching {
            src.inputStream().use { input -> dest.outputStream().use { input.copyTo(it, 64 * 1024) } }
            if (dest.length() != src.length()) error("short copy")
            src.delete()
        }.onFailure { dest.delete() }.isSuccess
    }

    override suspend fun rename(id: Long, newTitle: String): Boolean = withContext(Dispatchers.IO) {
        val e = dao.get(id) ?: return@withContext false
        val old = java.io.File(e.filePath)
        val ext = old.extension
        // Each of \ / : * ? " < > | becomes an underscore and the result is trimmed, so "a/b"
        // becomes "a_b".
        val safe = newTitle.replace(Regex("""[\\/:*?"<>|]"""), "_").trim()
        if (safe.isBlank()) return@withContext false
        val target = java.io.File(old.parentFile, if (ext.isBlank()) safe else "$safe.$ext")
        // A target equal to the old file is allowed, so reapplying the same title still succeeds.
        // A clash with any other file returns false.
        if (target.exists() && target != old) return@withContext false
        // Captions are named from the media file, so rename them too.
        val captions = SubtitleSidecars.find(old)
        // If the file is already gone, the title and stored path are still updated.
        if (old.exists() && !old.renameTo(target)) return@withContext false
        captions.forEach { (_, cap) ->
            cap.renameTo(java.io.File(
                cap.parentFile,
                target.nameWithoutExtension + cap.name.removePrefix(old.nameWithoutExtension),
            ))
        }
        dao.update(e.copy(title = safe, filePath = target.absolutePath))
        true
    }

    /**
     * walk collects files whose extension is in MEDIA_EXT, ignoring case. A directory holding any
     * .ytdl or .part file is skipped together with all its subfolders.
     */
    override suspend fun importFolder(dir: String): Int = withContext(Dispatchers.IO) {
        val root = java.io.File(dir)
        if (!root.isDirectory) return@withContext 0
        val files = mutableListOf<java.io.File>()
        fun walk(f: java.io.File) {
            if (!f.isDirectory) {
                if (f.extension.lowercase() in MEDIA_EXT) files.add(f)
                return
            }
            // Skip directories that still hold unfinished download parts.
            if (f.listFiles()?.any { it.extension == "ytdl" || it.extension == "part" } == true) return
            f.listFiles()?.forEach(::walk)
        }
        walk(root)
        // Paths of rows in every status are gathered, so a file already in the library by absolute
        // path is never inserted twice.
        val known = dao.byStatus(DownloadStatus.entries).map { it.filePath }.toSet()
        var added = 0
        for (file in files) {
            if (file.absolutePath in known) continue
            // Only the quality from detect is used.
            val (q, _) = QualityRules.detect(file.absolutePath, file.name)
            // The mime type comes from the extension. Every other extension in MEDIA_EXT maps to
            // video/x-matroska.
            val mime = when (file.extension.lowercase()) {
                "mp3" -> "audio/mpeg"
                "m4a" -> "audio/mp4"
                "aac" -> "audio/aac"
                "opus" -> "audio/opus"
                "ogg" -> "audio/ogg"
                "wav" -> "audio/wav"
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "mp4" -> "video/mp4"
                "webm" -> "video/webm"
                else -> "video/x-matroska"
            }
            dao.insert(
                DownloadEntity(
                    url = "", pageUrl = "", title = file.nameWithoutExtension,
                    thumbnail = "", sourceHost = null, audioUrl = null,
                    mimeType = mime, type = ContentType.fromMime(mime),
                    quality = q, status = DownloadStatus.COMPLETED,
                    downloadedBytes = file.length(), totalBytes = file.length(),
                    audioTotalBytes = -1, audioDownloadedBytes = 0,
                    filePath = file.absolutePath, error = null, durationSec = 0,
                    createdAt = file.lastModified(), completedAt = file.lastModified(),
                    inVault = false, deletedAt = 0, lastPlayedPositionMs = 0,
                ),
            )
            added++
        }
        // Every collected file path is passed, not only the added ones, and only when at least one
        // row was added.
        if (added > 0) scanFiles(files.map { it.absolutePath })
        added
    }

    override suspend fun savePosition(id: Long, positionMs: Long) =
        dao.updatePosition(id, positionMs)

    /**
     * Returns whatever dao.insert returns for the new row.
     */
    override suspend fun addLocalFile(task: DownloadTask): Long = dao.insert(task.asEntity())

    companion object {
        /** Days a trashed file is kept before it is deleted for good. */
        const val TRASH_DAYS = 30L

        // Lower-case entries, matched against the lower-cased extension in walk and importFolder.
        private val MEDIA_EXT = setOf(
            "mp4", "m4a", "mp3", "webm", "mkv", "mov", "3gp",
            "aac", "opus", "ogg", "wav", "ts",
            "jpg", "jpeg", "png",
        )
    }
}
