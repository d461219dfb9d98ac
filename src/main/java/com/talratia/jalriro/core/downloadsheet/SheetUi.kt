/*
 * One immutable snapshot of the sheet's display state, built from defaults and changed through the
 * data class copy.
 */
package com.talratia.jalriro.core.downloadsheet

import com.talratia.jalriro.core.model.DownloadOption

/**
 * A default instance starts loading, with no error, no options, an empty title and durationSec of
 * -1.
 */
data class SheetUi(
    val loading: Boolean = true,
    val error: String? = null,
    val title: String = "",
    val thumbnail: String? = null,
    val durationSec: Long = -1,
    val pageUrl: String? = null,
    val options: List<DownloadOption> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    val isLive: Boolean = false,
    val report: List<String> = emptyList(),
    val items: Boolean = false,
    val cuttable: Boolean = false,
    val gone: Boolean = false,
)
