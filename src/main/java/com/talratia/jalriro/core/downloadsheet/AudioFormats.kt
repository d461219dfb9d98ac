/*
 * Adds re-encoded audio variants to a list of download options: an MP3 at 192K right after the
 * first audio entry, and MP3 320/128, AAC, Opus, FLAC and WAV after the last one. Each variant
 * copies a source option and gets a size estimate. Lists with no audio, or with an mp3 already,
 * come back unchanged.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.FormatKind

/**
 * Bitrate of the default MP3 variant, also stored as that variant's bitrate.
 */
const val MP3_KBPS = 192

/** [kbps]: 0 = lossless, -1 = как у источника. [from] — ext источника (null = лучшая дорожка) */
private data class Made(
    val ext: String, val mime: String, val title: String, val info: String,
    val kbps: Int, val from: String? = null
)

private val made = listOf(
    Made("mp3", "audio/mpeg", "MP3 (320K)", "Best MP3 quality", 320),
    Made("mp3", "audio/mpeg", "MP3 (128K)", "Smallest MP3", 128),
    Made("aac", "audio/aac", "AAC (.aac)", "Same sound as M4A, plain .aac file", -1, "m4a"),
    Made("opus", "audio/ogg", "Opus (.opus)", "Small and clear, .opus file", -1, "webm"),
    Made("flac", "audio/flac", "FLAC (lossless)", "Studio-quality, bigger file", 0),
    Made("wav", "audio/wav", "WAV (uncompressed)", "For editing apps, largest file", 0),
)

/** Размер перекодированного варианта: по длительности, если знаем, иначе по оригиналу */
private fun estimate(source: DownloadOption, kbps: Int, ext: String?, durationSec: Long): Long {
    if (durationSec > 0) return bySeconds(durationSec.toDouble(), kbps, ext, source.sizeBytes)
    // У извлекаемого аудио размер делится на 8
    val srcSize = if (source.extractAudio) source.sizeBytes / 8 else source.sizeBytes
    /**
     * With no usable size, the source size is returned as it stands.
     */
    if (srcSize <= 0) return source.sizeBytes
    // Длительность оцениваем по битрейту источника (128, если он неизвестен)
    val bitr = if (source.bitrate > 0) source.bitrate else 128
    /**
     * Worked example: 4,000,000 bytes at 128 kbps gives 4e6 * 8 / 1000 / 128 = 250 seconds.
     */
    val sec = srcSize * 8 / 1000.0 / bitr
    return bySeconds(sec, kbps, ext, srcSize)
}

private fun bySeconds(sec: Double, kbps: Int, ext: String?, srcSize: Long): Long = when {
    // Worked example: 250 s at 320 kbps gives 250 * 320000 / 8 = 10,000,000 bytes.
    kbps > 0 -> (sec * kbps * 1000 / 8).toLong()
    // Lossless sizes use 1411 kbps, scaled to 60% for FLAC.
    kbps == 0 -> (sec * 1411 * 1000 / 8 * (if (ext == "flac") 0.6 else 1.0)).toLong()
    else -> srcSize // размер оригинала
}

/**
 * Добавляет MP3 192K и перекодированные аудио-варианты (MP3 320/128, AAC, Opus,
 * FLAC, WAV), если среди аудио ещё нет mp3. Идемпотентно
 */
fun withMp3(options: List<DownloadOption>, durationSec: Long = -1): List<DownloadOption> {
    val audio = options.filter { it.kind == FormatKind.AUDIO }
    if (audio.isEmpty()) return options
    // Because the added variants include mp3, a second call returns here, which makes the function
    // idempotent.
    if (audio.any { it.ext == "mp3" }) return options

    // Лучшая ИСХОДНАЯ аудио-дорожка (без уже перекодированных) — от неё масштабируем размер
    val srcs = audio.filterNot { it.extractAudio }
    // An m4a source outranks any other format, whatever the bitrate, and bitrate breaks ties. If
    // every audio option is extracted, the first audio option is used.
    val best = srcs.maxWithOrNull(compareBy({ it.ext == "m4a" }, { it.bitrate })) ?: audio.first()
    fun mk(m: Made, source: DownloadOption, id: String) = source.copy(
        id = id,
        title = m.title, info = m.info, ext = m.ext, mimeType = m.mime,
        sizeBytes = estimate(source, m.kbps, m.ext, durationSec),
        bitrate = if (m.kbps > 0) m.kbps else if (m.kbps == 0) 0 else source.bitrate,
    )
    // MP3 192K — из лучшей дорожки, остальные — из лучшей дорожки или из источника с нужным ext
    val mp3 = mk(
        Made("mp3", "audio/mpeg", "MP3 (192K)", "Plays everywhere: cars, speakers, any phone", MP3_KBPS),
        best,
        "mp3-${best.id}"
    )
    val extras = made.mapNotNull { m ->
        val source = if (m.from == null) best
        else srcs.filter { it.ext == m.from }.maxByOrNull { it.bitrate } ?: return@mapNotNull null
        // Example ids: "mp3320-a1" for a bitrate variant and "flac-a1" for a lossless one.
        mk(m, source, "${m.ext}${if (m.kbps > 0) m.kbps else ""}-${source.id}")
    }
    val vIdx = options.indexOf(audio.first())
    val aIdx = options.indexOf(audio.last())
    val res = options.toMutableList()
    // Extras go in first, at or after the mp3 slot, so vIdx + 1 still points right after the first
    // audio entry.
    res.addAll(aIdx + 1, extras)
    res.add(vIdx + 1, mp3)
    return res
}
