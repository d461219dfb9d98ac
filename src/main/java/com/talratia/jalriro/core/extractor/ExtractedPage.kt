package com.talratia.jalriro.core.extractor

import com.talratia.jalriro.core.model.DownloadOption

/** What the extractor resolves a URL into. */
data class ExtractedPage(
    val title: String,
    val thumbnail: String?,
    val durationSec: Double?,
    val options: List<DownloadOption>,
    /** HTTP headers to send along with fetches of this page's media. */
    val headers: Map<String, String>,
)
