package com.talratia.jalriro.core.model

/**
 * Public-gallery album (folder) with its [name], [count] of files and an optional
 * [cover] media item. [virtual] marks albums that aren't a real folder.
 */
data class GalleryAlbum(
    val bucketId: Long,
    val name: String,
    val count: Int,
    val cover: GalleryMedia?,
    val virtual: Boolean = false,
)
