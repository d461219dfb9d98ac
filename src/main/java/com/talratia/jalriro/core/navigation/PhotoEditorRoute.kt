/*
 * Serializable navigation destination whose single Long argument, mediaId, is encoded into the
 * route.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PhotoEditorRoute(val mediaId: Long)
