/*
 * Turns a stream URL into a VideoDetails by fetching NewPipe's StreamInfo and choosing the
 * playback sources from it. All of the work runs inside io, so the blocking extractor calls happen
 * on the IO dispatcher. The result offers a direct progressive URL, separate audio, and HLS or
 * DASH manifests, and gives live streams no quality options.
 */
package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.Chapter
import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.VideoDetails
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamType

internal suspend fun NewPipeMediaExtractor.details(url: String): VideoDetails = io {
    val svc = serviceFor(url)
    // The URL is canonicalised before fetching, and the service is resolved from the raw URL
    // beforehand.
    val info = StreamInfo.getInfo(svc, canonicalStreamUrl(url))
    val isLive = info.streamType == StreamType.LIVE_STREAM ||
        info.streamType == StreamType.AUDIO_LIVE_STREAM
    // Only direct URLs that carry both audio and video are kept, and the tallest MP4 wins. For
    // example, MP4 360p and WebM 720p gives the 360p MP4. The tallest stream of any format is used
    // only when no MP4 exists.
    val bestProgressive = info.videoStreams
        .filter { it.isUrl() && !it.isVideoOnly }
        .let { list -> list.filter { it.format == MediaFormat.MPEG_4 }.maxByOrNull { it.height } ?: list.maxByOrNull { it.height } }
    val bestAudio = bestM4a(info.audioStreams.filter { it.isUrl() })

    // Blank HLS or DASH URLs become null. Any exception while reading streamSegments counts as no
    // segments, so chapters then come from the description, with the duration converted from
    // seconds to milliseconds.
    VideoDetails(
        item = MediaItem(
            info.url,
            info.name,
            best(info.thumbnails),
            info.uploaderName ?: "",
            info.uploaderUrl,
            best(info.uploaderAvatars),
            info.duration,
            info.viewCount,
            info.uploadDate?.offsetDateTime()?.let { relativeTime(it) } ?: info.textualUploadDate,
            isLive,
        ),
        description = info.description?.content.orEmpty(),
        likeCount = info.likeCount,
        uploaderSubscriberCount = info.uploaderSubscriberCount,
        uploadDate = info.uploadDate?.offsetDateTime()?.let { relativeTime(it) } ?: info.textualUploadDate,
        streamUrl = bestProgressive?.content,
        streamMime = bestProgressive?.format?.mimeType,
        hlsUrl = info.hlsUrl?.takeIf { it.isNotBlank() },
        dashMpdUrl = info.dashMpdUrl?.takeIf { it.isNotBlank() },
        audioUrl = bestAudio?.content,
        options = if (isLive) emptyList() else buildOptions(info),
        related = info.relatedItems.mapNotNull { toItem(it) },
        channelUrl = info.url,
        subtitles = subtitlesOf(info),
        // Platform segments are used when there are at least two; otherwise
        // chapters are parsed from the description timestamps.
        chapters = runCatching { info.streamSegments.map { Chapter(it.title, it.startTimeSeconds * 1000L) } }
            .getOrDefault(emptyList())
            .takeIf { it.size >= 2 }
            ?: Chapters.fromDescription(
                info.description?.content.orEmpty(),
                totalDurationMs = info.duration * 1000,
            ),
    )
}
