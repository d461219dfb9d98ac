/*
 * Implements the desktop download manager on top of a media repository, a coroutine scope and an
 * OkHttp client, with helpers for the final steps of a download. A finished file is moved to its
 * destination, and subtitle tracks can be fetched as VTT, converted to SRT and written beside the
 * video. External ffmpeg runs report failure as IOException. Per-download request headers are read
 * from a JSON string on the entity, and any thrown error can be turned into a short user-facing
 * message.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.DownloadErrors
import com.talratia.jalriro.core.common.QtLog
import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.database.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

class DesktopDownloadEngine(
    private val media: MediaRepository,
    private val scope: CoroutineScope,
    private val http: OkHttpClient,
) : DownloadManager {

    /** Moves the finished file to [target], copying it when a move isn't possible. */
    private fun publish(file: File, target: File): File {
        // Returning early matters because the copy fallback deletes the source, which here would
        // be the target itself.
        if (file.absolutePath == target.absolutePath) return target
        // Creating missing parent folders keeps the move from failing on a new destination
        // directory.
        target.parentFile?.mkdirs()
        try {
            Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (_: IOException) {
            // The move can fail, for example across file systems, so the file is copied over any
            // existing target and the original is removed.
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            file.delete()
        }
        return target
    }

    /** Saves the page's subtitle tracks as SRT files next to the video; failures are logged. */
    private suspend fun saveCaptions(page: String, video: File): Result<Unit> = withContext(Dispatchers.IO) {
        // A failure loading the page details is logged and returned as a failed Result, not
        // thrown.
        runCatching {
            val tracks = media.details(page).subtitles
            val system = Locale.getDefault().language
            for (track in SubtitleFiles.pickAll(tracks, system)) {
                // Each track has its own runCatching, so one bad track does not stop the rest.
                runCatching {
                    // A non-success response yields null, and the return skips only this track.
                    val vtt = http.newCall(Request.Builder().url(track.url).build())
                        .execute().use { if (it.isSuccessful) it.body.string() else null }
                        ?: return@runCatching
                    val srt = SubtitleFiles.vttToSrt(vtt)
                    if (srt.isNotBlank()) {
                        File(video.parentFile, SubtitleFiles.nameFor(video.name, track.language)).writeText(srt)
                    }
                }
            }
        }.onFailure { QtLog.w("DesktopDownloads", "Captions not saved", it) }
    }

    /** Runs ffmpeg with [args] on the IO dispatcher. */
    private suspend fun ffmpeg(
        args: List<String>,
        durationSec: Double? = null,
        taskId: Long? = null,
    ) {
        withContext(Dispatchers.IO) {
            val process = try {
                // Merging stderr into stdout leaves one stream to drain.
                ProcessBuilder(listOf("ffmpeg") + args).redirectErrorStream(true).start()
            } catch (e: IOException) {
                // This message text is what friendlyError matches, so it must stay identical.
                throw IOException("ffmpeg isn't installed", e)
            }
            // Reading all output before waitFor keeps ffmpeg from blocking on a full pipe.
            process.inputStream.bufferedReader().use { it.readText() }
            val code = process.waitFor()
            if (code != 0) throw IOException("ffmpeg exited with code $code")
        }
    }

    /**
     * Null headers give an empty map. Invalid JSON, or any non-primitive value, also gives an
     * empty map. For example, {"Referer":"x"} becomes Referer=x.
     */
    private fun headersOf(e: DownloadEntity): Map<String, String> = e.headers?.let {
        runCatching { Json.parseToJsonElement(it).jsonObject.mapValues { (_, v) -> v.jsonPrimitive.content } }
            .getOrDefault(emptyMap())
    }.orEmpty()

    /**
     * Checks run top to bottom, so status codes win over message matching; 401 and 403 share one
     * message.
     */
    private fun friendlyError(e: Throwable): String = when {
        e is HttpStatusException && (e.code == 401 || e.code == 403) -> "Link expired or login required"
        e is HttpStatusException && e.code == 404 -> "File not found"
        e is java.net.UnknownHostException -> "No internet connection"
        e is java.net.SocketTimeoutException -> "Connection timed out"
        e.message?.startsWith("ffmpeg isn't installed") == true -> e.message!!
        e.message?.contains("No space left") == true -> "Not enough storage"
        else -> DownloadErrors.friendly(e.message)
    }

    private companion object {
        /** Audio codec names by format. */
        val AUDIO_CODECS = mapOf(
            "mp3" to listOf("libmp3lame"),
            "aac" to listOf("aac"),
            "ogg" to listOf("vorbis", "libvorbis"),
            "opus" to listOf("libopus"),
        )
    }
}
