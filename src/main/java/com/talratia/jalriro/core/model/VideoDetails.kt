/*
 * Everything a video page knows about one video: the item itself, its description and counts,
 * the direct stream, separate audio and manifest URLs, the download options, related videos,
 * subtitles and chapters. Fields the source can't supply are null, -1 or empty.
 */
package com.talratia.jalriro.core.model

/**
 * [streamUrl] is a progressive stream with both audio and video; [hlsUrl] and [dashMpdUrl] are
 * manifests; [options] is what the download sheet offers.
 */
data class VideoDetails(
    val item: MediaItem,
    val description: String,
    val likeCount: Long = -1,
    val uploaderSubscriberCount: Long = -1,
    val uploadDate: String? = null,
    val streamUrl: String? = null,
    val streamMime: String? = null,
    val hlsUrl: String? = null,
    val dashMpdUrl: String? = null,
    val audioUrl: String? = null,
    val options: List<DownloadOption> = emptyList(),
    val related: List<MediaItem> = emptyList(),
    val channelUrl: String? = null,
    val subtitles: List<SubtitleTrack> = emptyList(),
    val chapters: List<Chapter> = emptyList(),
)
