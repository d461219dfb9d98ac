/*
 * Adds up vertical scroll deltas from nested-scroll callbacks and turns them into an animated bar
 * offset, without consuming any scroll. Animations run in the caller's scope, and target filters
 * out repeated requests.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Hide-on-scroll for bars. Set [height] to the measured bar height, move the bar
 * by [offset], and attach [connection] to the scrollable content. Once the scroll
 * run in one direction exceeds [Threshold], the bar slides fully away (negative run)
 * or back into view (positive run).
 */
@Stable
class HideOnScrollState internal constructor(private val scope: CoroutineScope) {

    /** Measured bar height (px). */
    var height by mutableIntStateOf(0)

    private val anim = Animatable(0f)
    /**
     * Last requested end value. It is checked first, so repeated calls during a long scroll launch
     * no new animation.
     */
    private var target = 0f
    /**
     * Signed distance scrolled since the direction last changed. A negative value hides the bar
     * and a positive one reveals it.
     */
    private var run = 0f

    /** Vertical offset to apply to the bar: 0 = visible, -height = hidden. */
    val offset: Float get() = anim.value

    private fun animateTo(to: Float) {
        if (to == target) return
        target = to
        scope.launch { anim.animateTo(to, tween(220)) }
    }

    /**
     * Clearing run means a fresh hide needs a full threshold of scrolling again.
     */
    fun show() { run = 0f; animateTo(0f) }

    val connection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            val dy = available.y
            // A zero delta would count as non-positive and wipe a positive run, so it returns
            // before that check.
            if (dy == 0f) return Offset.Zero
            // Reset the run when the scroll direction flips.
            if ((dy > 0f) != (run > 0f)) run = 0f
            run += dy
            // For example, deltas of -5, -5 and -5 give a run of -15, which passes 12, so the bar
            // targets -height.
            if (abs(run) > Threshold) {
                // height is read at call time. If it is still 0, the hidden target is also 0.
                animateTo(if (run < 0f) -height.toFloat() else 0f)
            }
            return Offset.Zero // never consume the scroll
        }

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // Overscrolling past the top always brings the bar back.
            if (available.y > 0f) show()
            return Offset.Zero
        }
    }

    private companion object { const val Threshold = 12f }
}
