package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Collage editor: ids string (empty by default). */
@Serializable data class GalleryCollageRoute(val ids: String = "")
