/*
 * Serializable navigation destination whose only argument is the playlist URL string.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistRoute(val url: String)
