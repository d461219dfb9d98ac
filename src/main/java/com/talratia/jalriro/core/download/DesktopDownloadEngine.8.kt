/*
 * Turns a finished download's work file into the final output file by running ffmpeg, choosing a
 * path from the target extension and from whether a separate audio part exists. Audio targets are
 * stream-copied or converted, video with a separate audio part is merged, and single-stream
 * containers are remuxed. Every path writes to an output file derived from the entity id and adds
 * title, comment and encoder tags. A cheap copy is tried first where possible, and a failure leads
 * to re-encoding or to returning the work file unchanged.
 */
package com.talratia.jalriro.core.download

import com.talratia.jalriro.core.common.MediaProbe
import com.talratia.jalriro.core.database.DownloadEntity
import com.talratia.jalriro.core.model.ContentType
import com.talratia.jalriro.core.model.StreamProtocol
import java.io.File

class DesktopDownloadEngine : DownloadManager {

    /**
     * Turns the finished work file into the output file: converts to an audio format,
     * merges a separate audio track, or tags and remuxes a single-stream file.
     * Falls back to [work] when a single-stream remux fails or the format is not handled.
     */
    private suspend fun finish(e: DownloadEntity, work: File, target: File): File {
        val ext = target.extension.lowercase()
        // The audio part is used only for HTTP downloads with no clip range (end not after start)
        // and only if the file exists; otherwise it is null and the merge branch is skipped.
        val audioPart = File("${partBase(e.id)}.audio.part").takeIf {
            e.audioUrl != null && e.protocol == StreamProtocol.HTTP &&
                e.clipEndMs <= e.clipStartMs && it.exists()
        }
        // Leftover output from an earlier run is deleted so ffmpeg starts from an empty path.
        val out = File("${partBase(e.id)}.out.$ext").apply { delete() }
        val meta = listOf(
            "-metadata", "title=${e.title}",
            "-metadata", "comment=Downloaded with N Downloader",
            "-metadata", "encoder=N Downloader",
        )

        // A hit in AUDIO_CODECS marks an audio target; an m4a audio item that is not flagged for
        // extraction skips this branch.
        AUDIO_CODECS[ext]?.let { codec ->
            if (!e.extractAudio && ext == "m4a" && e.type == ContentType.AUDIO) {
                // fall through to plain conversion below
            } else {
                // Takes the 2–3 digits before "k" in the quality label, so "128kbps" gives 128k;
                // with no match it uses 192k.
                val kbps = Regex("(\\d{2,3})\\s*[kK]").find(e.quality ?: "")?.groupValues?.get(1) ?: "192"
                val conv = codec.map { if (it == "{kbps}") "${kbps}k" else it }
                val head = listOf("-i", work.path, "-vn", "-map", "0:a:0?")
                // For aac, opus and ogg a stream copy is tried first, with aac written as raw
                // ADTS; if it throws, the codec conversion runs instead.
                val fastDone = ext in setOf("aac", "opus", "ogg") && runCatching {
                    ffmpeg(head + listOf("-c:a", "copy") + (if (ext == "aac") listOf("-f", "adts") else emptyList()) +
                            meta + out.path)
                }.isSuccess
                if (!fastDone) ffmpeg(head + conv + meta + out.path)
                return out
            }
        }

        audioPart?.let { ap ->
            val base = listOf("-i", work.path, "-i", ap.path, "-map", "0:v:0", "-map", "1:a:0") + meta
            val vc = MediaProbe.videoCodec(work.path)
            if (ext == "mp4" && vc != null && vc != "h264") {
                // Re-encode video that isn't H.264.
                ffmpeg(base + listOf(
                    "-c:v", "libx264", "-preset", "veryfast", "-crf", "22", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "192k", out.path,
                ), durationSec = e.durationSec, taskId = e.id)
                return out
            }
            // Both streams are copied first; if that fails, video is kept and only audio is
            // re-encoded, to opus for webm and to aac otherwise.
            val remux = runCatching { ffmpeg(base + listOf("-c", "copy", out.path)) }.isSuccess
            if (!remux) ffmpeg(base + listOf(
                "-c:v", "copy", "-c:a", if (ext == "webm") "libopus" else "aac", "-b:a", "192k", out.path,
            ))
            return out
        }

        // Single-stream file: just tag and adopt.
        return if (ext in setOf("mp4", "m4a", "mkv", "webm", "mov")) {
            // Only mp4 is probed for its codec; other containers are copied with all streams
            // mapped, and a failed command returns the untagged work file.
            val vc = if (ext == "mp4") MediaProbe.videoCodec(work.path) else null
            if (ext == "mp4" && vc != null && vc != "h264") {
                if (runCatching { ffmpeg(listOf("-i", work.path, "-map", "0:v:0", "-map", "0:a:0?",
                    "-c:v", "libx264", "-preset", "veryfast", "-crf", "22", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "192k") + meta + out.path,
                    durationSec = e.durationSec, taskId = e.id) }.isSuccess) out else work
            } else {
                if (runCatching { ffmpeg(listOf("-i", work.path, "-map", "0", "-c", "copy") + meta + out.path) }.isSuccess) out else work
            }
        } else work
    }

}
