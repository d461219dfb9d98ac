/*
 * One titled row of media items, laid out by its ShelfStyle.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem

data class MusicShelf(val title: String, val items: List<MediaItem>, val style: ShelfStyle)
