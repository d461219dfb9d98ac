/*
 * One stream URL, marked as audio or not, with its height.
 */
package com.talratia.jalriro.desktop.screens

data class DesktopCdnStream(
    val url: String,
    val isAudio: Boolean,
    val height: Int,
    val seenAt: Long = System.currentTimeMillis(),
)
