/*
 * One row of a local playlist: the row id (used to remove it) and the item it holds.
 */
package com.talratia.jalriro.core.model

data class LocalPlaylistEntry(
    val id: Long,
    val item: MediaItem,
)
