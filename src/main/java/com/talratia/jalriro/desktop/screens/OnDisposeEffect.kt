/*
 * Compose dispose callback that ends address-bar editing, then detaches the canvas from
 * EmbeddedBrowserEngine.
 */
package com.talratia.jalriro.desktop.screens

import androidx.compose.runtime.DisposableEffectResult

internal class OnDisposeEffect : DisposableEffectResult {
        override fun dispose() {
            EmbeddedBrowserEngine.setAddressBarEditing(false)
            EmbeddedBrowserEngine.detachCanvas()
        }
    }
