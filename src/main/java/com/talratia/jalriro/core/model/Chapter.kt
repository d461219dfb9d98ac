package com.talratia.jalriro.core.model

/** A chapter of a video, starting at [startMs]. */
data class Chapter(val title: String, val startMs: Long)
