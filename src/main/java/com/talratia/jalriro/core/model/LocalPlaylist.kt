/*
 * A playlist kept on this device: its name, whether it holds music, how many items it has, up to
 * four cover thumbnails, the link it was imported from (null when made here) and its creation time.
 */
package com.talratia.jalriro.core.model

data class LocalPlaylist(
    val id: Long,
    val name: String,
    val isMusic: Boolean,
    val count: Int,
    val covers: List<String>,
    val source: String?,
    val createdAt: Long,
)
