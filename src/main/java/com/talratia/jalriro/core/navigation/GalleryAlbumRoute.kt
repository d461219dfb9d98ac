package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Album contents: bucketId, display name and audio flag. */
@Serializable
data class GalleryAlbumRoute(val bucketId: Long, val name: String, val audio: Boolean = false)
