package com.talratia.jalriro.desktop.screens

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Keeps the embedded browser aligned with the canvas whenever it moves, resizes or is shown. */
internal class CanvasBoundsListener : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) = EmbeddedBrowserEngine.syncBounds()
    override fun componentMoved(e: ComponentEvent) = EmbeddedBrowserEngine.syncBounds()
    override fun componentShown(e: ComponentEvent) = EmbeddedBrowserEngine.syncBounds()
}
