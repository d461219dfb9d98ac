package com.talratia.jalriro.core.extractor

/** Одна публикация Instagram и её элементы. */
data class InstagramPost(
    val title: String,
    val owner: String?,
    /** Обложка публикации. */
    val thumbnail: String?,
    val items: List<InstagramItem>,
    /** Длительность в секундах, если известна. */
    val durationSec: Double? = null,
    /** Музыка публикации, если есть. */
    val music: String? = null,
)
