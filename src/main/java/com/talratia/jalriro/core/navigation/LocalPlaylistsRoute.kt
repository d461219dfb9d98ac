/*
 * Serializable navigation destination carrying one Boolean argument, music, inside the route.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LocalPlaylistsRoute(val music: Boolean)
