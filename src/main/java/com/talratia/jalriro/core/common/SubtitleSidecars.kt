/*
 * Finds subtitle files stored beside a video, labels them by the language tag in their names, and
 * picks a default track. Both find and preferred take the tag from what follows the video's base
 * name.
 */
package com.talratia.jalriro.core.common

import java.io.File
import java.util.Locale

/**
 * Subtitle files next to their video, named `<video>.srt`, `<video>.vtt` or
 * `<video>.<lang>.srt` / `.vtt`: everything starting with the video's name belongs to it.
 */
object SubtitleSidecars {
    private val EXTENSIONS = setOf("srt", "vtt")

    /** Sidecars of [video] as (label, file) pairs, sorted by name. */
    fun find(video: File): List<Pair<String, File>> {
        val base = video.nameWithoutExtension
        // For "clip.mp4", the files "clip.srt" and "clip.en.VTT" match, but "clip2.srt" does not,
        // because a longer name must continue with a dot.
        val files =
            video.parentFile?.listFiles { f ->
                f.isFile &&
                    f.extension.lowercase() in EXTENSIONS &&
                    (f.nameWithoutExtension == base || f.nameWithoutExtension.startsWith("$base."))
            } ?: emptyArray()
        return files
            .sortedBy { it.name }
            .map { f ->
                val tag = f.nameWithoutExtension.removePrefix(base).removePrefix(".")
                label(tag) to f
            }
    }

    /**
     * The track to show by default: the phone's language if available, then
     * English, then the first one.
     */
    fun preferred(
        video: File,
        files: List<File>,
        phoneLanguage: String = Locale.getDefault().language,
    ): File? =
        files.firstOrNull { it.tag(video) == phoneLanguage.lowercase() }
            ?: files.firstOrNull { it.tag(video) == "en" }
            ?: files.firstOrNull()

    /**
     * Anything that is not .vtt is treated as SubRip, which covers everything find returns.
     */
    fun mimeOf(file: File): String =
        when (file.extension.lowercase()) {
            "vtt" -> "text/vtt"
            else -> "application/x-subrip"
        }

    private fun File.tag(video: File): String =
        nameWithoutExtension.removePrefix(video.nameWithoutExtension).removePrefix(".").substringBefore('-').lowercase()

    private fun label(tag: String): String {
        if (tag.isBlank()) return "Subtitles"
        val name =
            Locale
                .forLanguageTag(tag)
                .getDisplayName(Locale.getDefault())
                .takeIf { it.isNotBlank() && it != tag }
        return name?.replaceFirstChar { it.titlecase(Locale.getDefault()) } ?: tag
    }
}
