package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Video screen route, carrying the video URL and optional title and thumbnail. */
@Serializable
data class VideoRoute(
    val url: String,
    val title: String? = null,
    val thumbnail: String? = null,
)
