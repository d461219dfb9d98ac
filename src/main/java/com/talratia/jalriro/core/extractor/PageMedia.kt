package com.talratia.jalriro.core.extractor

/** Media found on a web page: stream candidates, photos and optional music. */
data class PageMedia(
    val title: String?,
    val thumbnail: String?,
    val durationSec: Double?,
    val candidates: List<StreamCandidate>,
    val photos: List<String> = emptyList(),
    val music: String? = null,
)
