/*
 * When its effect is disposed, this leaves fullscreen if the shared flag says fullscreen is on.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.talratia.jalriro.desktop.WindowControls

class FullscreenDisposable(
    private val window: WindowControls,
    private val fullscreen: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only the window is changed; the flag keeps its current value.
        if (fullscreen.value) window.setFullscreen(false)
    }
}
