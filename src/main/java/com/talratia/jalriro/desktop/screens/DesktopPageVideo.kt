/*
 * Holds one page video's sources, play state, position, duration and width, plus an optional
 * poster and link.
 */
package com.talratia.jalriro.desktop.screens

data class DesktopPageVideo(
    val sources: List<String>,
    val playing: Boolean,
    val currentTime: Double,
    val duration: Double,
    val width: Double,
    val poster: String?,
    val link: String?,
)
