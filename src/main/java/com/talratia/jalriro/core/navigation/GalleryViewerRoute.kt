package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/**
 * Gallery viewer route — takes the starting media id as its argument.
 *
 * [bucketId] defaults to `Long.MIN_VALUE` when no bucket is given.
 */
@Serializable
data class GalleryViewerRoute(val mediaId: Long, val bucketId: Long = Long.MIN_VALUE)
