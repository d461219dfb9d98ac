/*
 * Imports media files already lying in a folder into the library as completed downloads. run walks
 * the folder, drops hidden files, names ending in .video.mp4, extensions outside MEDIA_EXT and
 * paths the DAO already holds, then inserts one entity per remaining file and returns how many it
 * found.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.common.MediaProbe
import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.DownloadStatus
import java.io.File

/** Vorhandene Medien (inkl. (Qualitäts)-Kollisionsdateien) in die Bibliothek einlesen. */
private class ImportFolderScan(private val dir: String, private val repo: LibraryRepositoryImpl) {
    suspend fun run(): Int {
        val root = File(dir)
        if (!root.isDirectory) return 0
        // Loading all stored paths once makes repeated scans skip files the library already
        // tracks.
        val known = repo.dao.allPaths().toHashSet()
        // maxDepth(2) reaches the folder itself, its direct children and their children.
        val files = root.walkTopDown().maxDepth(2)
            .filter { it.isFile && !it.name.startsWith(".")
                    && !it.name.endsWith(".video.mp4")
                    && LibraryRepositoryImpl.MEDIA_EXT.contains(it.extension.lowercase())
                    && it.absolutePath !in known }
            .toList()
        for (f in files) {
            val ext = f.extension.lowercase()
            // Any listed media extension not named here falls back to video/mp4.
            val mime = when (ext) {
                "mp3" -> "audio/mpeg"; "m4a", "aac" -> "audio/mp4"; "opus", "ogg" -> "audio/ogg"
                "wav" -> "audio/wav"; "mkv" -> "video/x-matroska"; "webm" -> "video/webm"
                "ts" -> "video/mp2t"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
                else -> "video/mp4"
            }
            val (q, cleanTitle) = QualityRules.detect(f.absolutePath, f.name)
            val duration = MediaProbe.durationSec(f.absolutePath)
            repo.dao.insert(
                DownloadEntity(
                    0L,
                    title = cleanTitle,
                    null,
                    null,
                    null,
                    sourceUrl = f.toURI().toString(),
                    null,
                    filePath = f.absolutePath,
                    mimeType = mime,
                    contentType = ContentType.fromMime(mime),
                    qualityLabel = q,
                    fileSizeBytes = f.length(),
                    downloadedBytes = f.length(),
                    -1L,
                    0L,
                    status = DownloadStatus.COMPLETED,
                    null,
                    durationSec = duration,
                    createdAt = f.lastModified(),
                    completedAt = f.lastModified(),
                    false,
                    0L,
                    0L,
                )
            )
        }
        // This count is taken before inserting, so it equals the number of inserts only when none
        // throws.
        return files.size
    }
}
