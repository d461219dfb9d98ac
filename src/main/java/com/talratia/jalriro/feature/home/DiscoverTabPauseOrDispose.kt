/*
 * Supplies the pause-or-dispose result that a resume/pause lifecycle effect must return; its
 * callback releases nothing when the tab pauses or leaves composition.
 */
package com.talratia.jalriro.feature.home

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class DiscoverTabPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
