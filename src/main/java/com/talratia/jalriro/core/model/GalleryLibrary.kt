/*
 * The gallery as last scanned: its media files and whether a scan has finished.
 */
package com.talratia.jalriro.core.model

data class GalleryLibrary(
    val items: List<GalleryMedia>,
    val loaded: Boolean,
)
