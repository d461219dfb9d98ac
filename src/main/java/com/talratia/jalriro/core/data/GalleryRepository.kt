/*
 * Declares gallery access: observable library state, a load that can be forced, and a suspending
 * path-to-id lookup that may return null.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.GalleryLibrary
import kotlinx.coroutines.flow.StateFlow

interface GalleryRepository {
    val library: StateFlow<GalleryLibrary>

    fun load(force: Boolean = false)

    suspend fun mediaIdFor(path: String): Long?
}
