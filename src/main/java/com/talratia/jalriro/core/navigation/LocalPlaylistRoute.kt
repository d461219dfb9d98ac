/*
 * Serializable navigation destination whose only argument is a Long id encoded into the route.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LocalPlaylistRoute(val id: Long)
