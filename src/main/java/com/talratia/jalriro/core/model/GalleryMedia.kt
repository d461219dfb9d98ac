/*
 * One image, video or audio file of the device gallery, by its id and file path.
 */
package com.talratia.jalriro.core.model

data class GalleryMedia(
    val id: Long,
    val path: String,
)
