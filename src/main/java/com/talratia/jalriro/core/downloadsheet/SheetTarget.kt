package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.extractor.StreamCandidate
import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.MediaItem

/**
 * What the sheet is asked to show.
 */
sealed interface SheetTarget {

    /** A page URL that still has to be extracted. */
    data class Page(
        val url: String,
        val preview: MediaItem? = null,
        /** Open the page in the embedded browser first. */
        val browserFirst: Boolean = false,
    ) : SheetTarget

    /** Options are already decided. */
    data class Direct(
        val title: String,
        val pageUrl: String?,
        val thumbnail: String?,
        val options: List<DownloadOption>,
        val headers: Map<String, String> = emptyMap(),
        val items: Boolean = false,
    ) : SheetTarget

    /** Stream candidates collected by sniffing the page. */
    data class Sniffed(
        val title: String,
        val pageUrl: String,
        val thumbnail: String?,
        val candidates: List<StreamCandidate>,
        /** Known duration in seconds, if any. */
        val durationSec: Double?,
        val headers: Map<String, String>,
        /** Optional page fetcher. */
        val pageFetch: (suspend (String) -> String)? = null,
    ) : SheetTarget
}
