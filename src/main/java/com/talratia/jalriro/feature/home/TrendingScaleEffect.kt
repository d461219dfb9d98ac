/*
 * Graphics-layer effect that enlarges one trending list item and shifts it sideways according to
 * its distance from the viewport centre.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.graphics.GraphicsLayerScope

private class TrendingScaleEffect(
    private val state: LazyListState,
    private val index: Int,
) : GraphicsLayerScope.() -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // An item that is not currently visible has no layout info, so nothing is set for it.
        val info = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
        val itemCenter = info.offset + info.size / 2f
        // For example, a viewport end of 1000 gives a centre of 500. An item at offset 700 with
        // size 200 has centre 800, giving a distance of 0.6.
        val viewportCenter = state.layoutInfo.viewportEndOffset / 2f
        // Signed distance of the item from the viewport centre, in [-1, 1].
        val distance =
            ((itemCenter - viewportCenter) / viewportCenter)
                .coerceIn(-1f, 1f)
        graphicsLayer.scaleX = 1.18f
        graphicsLayer.scaleY = 1.18f
        // Parallax shift against the scroll direction.
        graphicsLayer.translationX = -distance * graphicsLayer.size.width * 0.08f
    }
}
