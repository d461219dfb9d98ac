package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Audio picker destination with an [add] flag. */
@Serializable data class GalleryAudioPickRoute(val add: Boolean)
